/*
 * The constant names are used as keys for saved auth info and parcels, so renaming a constant
 * breaks both.
 */
package ru.pelraro.mrgservice.authentication;

public enum MRGSAuthenticationNetwork {
    MRGSAuthenticationNetworkMyGames
}

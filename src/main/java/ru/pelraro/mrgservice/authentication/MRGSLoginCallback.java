/*
 * A login ends in one of two answers: an error or the credentials.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSLoginCallback {
    void onError(MRGSError error);

    void onSuccess(MRGSCredentials credentials);
}

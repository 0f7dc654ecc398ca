/*
 * Stores one network's auth info as a single Base64 string in a private SharedPreferences file,
 * keyed by the network's enum name. save turns the three token fields into JSON and encrypts them
 * with AES-GCM under a fresh 12-byte IV, writing the IV first and the ciphertext after it. load
 * splits that layout apart in the same order. Every call reaches the preferences through
 * MRGService, so its Context must already be set from a non-null activity.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps one network's auth info in the app's SharedPreferences, AES-encrypted with a key made
 * from encryptString. Saved info that this key cannot read loads as empty.
 */
public class AuthInfoStorage {

    private static final String PREFERENCES = "MRGSAuthInfoStorage";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final MRGSAuthenticationNetwork network;
    private final SecretKeySpec key;

    private AuthInfoStorage(MRGSAuthenticationNetwork network, String encryptString) {
        this.network = network;
        try {
            // The first 16 bytes of the SHA-256 digest form an AES-128 key, so the same string
            // always gives the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptString.getBytes(UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            // SHA-256 must be present on every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, encryptString);
    }

    private SharedPreferences preferences() {
        return MRGService.instance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public Optional<MRGSAuthInfo> load() {
        // A null result, not an empty string, means nothing was saved for this network.
        String saved = preferences().getString(network.name(), null);
        if (saved == null) {
            return Optional.empty();
        }
        try {
            byte[] data = Base64.decode(saved, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first 12 bytes of the stored data. The 128-bit tag length
            // must match the one save uses.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Decrypting the remaining bytes also checks the GCM tag, so a different key or
            // altered data throws here.
            JSONObject json = new JSONObject(new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8));
            return Optional.of(new MRGSAuthInfo(network, json.getString("accessToken"),
                    json.getString("tokenSecret"), json.getLong("expirationDate")));
        } catch (Exception e) {
            // Any failure, whether from Base64, the cipher or a missing JSON field, is logged and
            // reads as no session. The unreadable entry stays stored until save or clear replaces
            // it.
            MRGSLog.error("MRGSAuthInfoStorage can not read saved auth info: " + e);
            return Optional.empty();
        }
    }

    public void save(MRGSAuthInfo authInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", authInfo.accessToken());
            json.put("tokenSecret", authInfo.tokenSecret());
            json.put("expirationDate", authInfo.expirationDate());
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each save keeps one key from reusing an IV under GCM.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(json.toString().getBytes(UTF_8));
            // Bytes 0 to 11 hold the IV and the rest holds the ciphertext, which ends with its
            // 16-byte tag. For 100 bytes of JSON that gives 12 + 116 = 128 bytes.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // apply updates the in-memory preferences at once and writes to disk later, so a load
            // right after save already sees the new value.
            preferences().edit().putString(network.name(), Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // A failed save only logs, and any earlier entry stays as it was.
            MRGSLog.error("MRGSAuthInfoStorage can not save auth info: " + e);
        }
    }

    public void clear() {
        // Removes only this network's entry.
        preferences().edit().remove(network.name()).apply();
    }
}

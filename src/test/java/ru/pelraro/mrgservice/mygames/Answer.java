/*
 * Implements all three callback types with one field that keeps the latest answer, so a test can
 * pass the same object to login, user and avatar calls.
 */
package ru.pelraro.mrgservice.mygames;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

/** Records the one answer of a callback. */
class Answer implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback {
    /**
     * The field is volatile because a callback may run on a different thread from the test's
     * polling.
     */
    volatile Object value;

    @Override
    public void onError(MRGSError error) {
        value = error;
    }

    @Override
    public void onSuccess(MRGSCredentials credentials) {
        value = credentials;
    }

    @Override
    public void onSuccess(MRGSUser user) {
        value = user;
    }

    Object await() {
        // Runs the main looper until an answer arrives and fails after ten seconds.
        LoginPage.await(() -> value != null);
        return value;
    }
}

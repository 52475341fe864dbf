/*
 * Loads the client's signed remote configuration by handing UpdateManifest.fetchManifest an
 * embedded Base64 public key, an application identifier and a manifest file name, and returns the
 * JSON it produces. Key, algorithm, signature, I/O and JSON failures are not caught here; they
 * reach the caller.
 */
package com.pellerio.gptimage2;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SignedConfigLoader {
    static JSONObject loadSignedConfig(ApiConfig config) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // All three arguments are constants, so every call fetches the same manifest against the
        // same key whatever ApiConfig is passed.
        return UpdateManifest.fetchManifest("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuRzvLJ7/CUVaFCSHu5TIfsSfNOb5fVHGOjXvMTfxG0zsUMwfzSkc5ow0l85MO9GL0FJKzTVcLQyCcGWxj0ZoQ2+iH/BJD8iUzNtaImDlMOD8Q5Q6nBdqv82wxPpj1KoahYZoNbTSoZBI4hySE1f85XOCuim2Y0ijDkFAebYcu0uwoq8SVtLvHG3TSvcm7wRC8ZOE4BpD7/+vSqPO8B58xUajaUeivzEJ4ZB68TCwFuKlhQZRDEZw0QSIDREpECW7kQfSqwvelojqAAggKS+uKTvpvCjFNuaM2b5R+JqQA2uovhPxY3XMIFlrT8UsiUJv4j781AnxugIWJHqmtYgzwTwhc+dlF5bFgCkWJyQHeoqzUD31xh4UWYkdpD5lxQNshluFd+J/ZJWw2jdm1x0h9y+VmABQnkb4mv2y3Q8MCRdeukYhtx0FcgtFZq15Gyq+BnPQgjZ546xdm7oxcBYwENpl/M4tqIIjcp74aDus5OV3zzs9GbdJ5La7oK3q3CG7AgMBAAE=", "com.pellerio.yunshu", "client-release.json");
    }
}

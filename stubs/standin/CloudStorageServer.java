// Stands in for the cloud-storage server that the upload client (com.cloud.sdk.cloudstorage) talks to:
// get_common_conf, get_access_token, small-file-upload, init-multipart-upload, upload-part, upload-complete
// and delete, served on 127.0.0.1 with the JDK's HTTP server.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replies HTTP 200 with {"code", "errmsg", "data"}. Code 222: the token is unknown (its server info is
 * stale, e.g. after {@link #rotateKeys()}), 401: the token has expired, 400/404: a refused request.
 */
public final class CloudStorageServer {
    /** The files stored, by the key each upload was answered with. */
    public final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    /** How long a token issued from now on stays valid; longer than the client's two hours, so it renews first. */
    public volatile long tokenTtlMillis = 3 * 60 * 60 * 1000L;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private volatile KeyPair keyPair;
    private volatile String bucket;
    private volatile long serverVersion;

    private static final class Token {
        final byte[] aesKey;
        volatile long expiresAt;

        Token(byte[] aesKey, long expiresAt) {
            this.aesKey = aesKey;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Upload {
        final String key;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(String key) {
            this.key = key;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private CloudStorageServer(HttpServer server) {
        this.server = server;
        rotateKeys();
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud-storage-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static CloudStorageServer start(int port) throws IOException {
        return new CloudStorageServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** The client's serverHost: http://127.0.0.1:port, no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A new key pair, bucket and server version, as after a redeploy: earlier tokens are unknown. */
    public synchronized void rotateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        serverVersion++;
        bucket = "bucket-" + serverVersion;
        tokens.clear();
    }

    /** Ends every token issued so far. */
    public void expireTokens() {
        long now = System.currentTimeMillis();
        tokens.values().forEach(token -> token.expiresAt = now);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, Object> data;
            int code = 200;
            String message = "";
            try {
                data = handle(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
            } catch (Refusal refusal) {
                code = refusal.code;
                message = refusal.getMessage();
                data = new HashMap<>();
            } catch (RuntimeException | java.security.GeneralSecurityException e) {
                code = 400;
                message = "bad request: " + e;
                data = new HashMap<>();
            }
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, Object> envelope = new HashMap<>();
            envelope.put("code", code);
            envelope.put("errmsg", message);
            envelope.put("data", data);
            byte[] reply = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> handle(String path, Headers headers, byte[] body) throws java.security.GeneralSecurityException {
        Map<String, Object> data = new HashMap<>();
        switch (path) {
            case "/logservice/v1/get_common_conf":
                json(body, "appId");
                data.put("hostName", "127.0.0.1");
                data.put("bucket", bucket);
                data.put("appPk", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                data.put("manufacturer", 0);
                data.put("serverVersion", serverVersion);
                return data;
            case "/logservice/v1/get_access_token": {
                String secret = json(body, "secretKey");
                byte[] aesKey;
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    aesKey = hexKey(new String(rsa.doFinal(Base64.getDecoder().decode(secret)), StandardCharsets.UTF_8));
                } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
                    throw new Refusal(222, "secret not readable with the current key, fetch server info again");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, new Token(aesKey, System.currentTimeMillis() + tokenTtlMillis));
                data.put("accessToken", token);
                data.put("timestamp", System.currentTimeMillis());
                return data;
            }
            case "/log-service/v2/small-file-upload": {
                Token token = token(headers);
                String key = newKey(headers);
                stored.put(key, decrypt(token, multipart(headers, body), headers));
                data.put("key", key);
                return data;
            }
            case "/log-service/v2/init-multipart-upload": {
                token(headers);
                String key = newKey(headers);
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new Upload(key));
                data.put("key", key);
                data.put("uploadId", uploadId);
                return data;
            }
            case "/log-service/v2/upload-part": {
                Token token = token(headers);
                Map<String, byte[]> parts = multipart(headers, body);
                Upload upload = upload(text(parts, "uploadId"), text(parts, "key"));
                int partNumber = Integer.parseInt(text(parts, "partNumber"));
                byte[] plain = decrypt(token, parts, headers);
                synchronized (upload) {
                    upload.parts.put(partNumber, plain);
                }
                data.put("partNumber", partNumber);
                return data;
            }
            case "/log-service/v2/upload-complete": {
                token(headers);
                String uploadId = json(body, "uploadId");
                Upload upload = upload(uploadId, json(body, "key"));
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                synchronized (upload) {
                    int expected = 1;
                    for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
                        if (part.getKey() != expected++) {
                            throw new Refusal(400, "part " + (expected - 1) + " missing");
                        }
                        joined.writeBytes(part.getValue());
                    }
                }
                if (joined.size() == 0) {
                    throw new Refusal(400, "no parts");
                }
                stored.put(upload.key, joined.toByteArray());
                uploads.remove(uploadId);
                data.put("key", upload.key);
                return data;
            }
            case "/logservice/v1/delete": {
                token(headers);
                String key = json(body, "key");
                uploads.values().removeIf(upload -> upload.key.equals(key));
                data.put("key", key);
                return data;
            }
            default:
                return null;
        }
    }

    private Token token(Headers headers) {
        Token token = tokens.get(String.valueOf(headers.getFirst("OCLOUD-ACCESS-TOKEN")));
        if (token == null) {
            throw new Refusal(222, "unknown token, fetch server info again");
        }
        if (System.currentTimeMillis() >= token.expiresAt) {
            throw new Refusal(401, "token expired");
        }
        return token;
    }

    private Upload upload(String uploadId, String key) {
        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.key.equals(key)) {
            throw new Refusal(404, "no upload " + uploadId + " for " + key);
        }
        return upload;
    }

    private String newKey(Headers headers) {
        String name = headers.getFirst("OCLOUD-FILE-NAME");
        return bucket + "/" + UUID.randomUUID() + "/" + (name == null ? "file" : name);
    }

    private String json(byte[] body, String field) {
        JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (object == null || !object.has(field) || object.get(field).getAsString().isBlank()) {
            throw new Refusal(400, field + " missing");
        }
        return object.get(field).getAsString();
    }

    private static byte[] hexKey(String hex) {
        if (hex.length() != 32) {
            throw new IllegalArgumentException("AES key of " + hex.length() + " hex digits");
        }
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    /**
     * Checks the CRC32 of the encrypted file part against the checksum part, then decrypts it block by
     * block: each block of Encrypt-Block-Size bytes was encrypted on its own.
     */
    private byte[] decrypt(Token token, Map<String, byte[]> parts, Headers headers) throws java.security.GeneralSecurityException {
        byte[] encrypted = parts.get("fileBody");
        if (encrypted == null || !parts.containsKey("checksumBody")) {
            throw new Refusal(400, "fileBody and checksumBody required");
        }
        CRC32 crc32 = new CRC32();
        crc32.update(encrypted);
        String sent = gson.fromJson(new String(parts.get("checksumBody"), StandardCharsets.UTF_8), JsonObject.class)
                .get("OCLOUD-CRC32").getAsString();
        if (sent.length() != 19 || Long.parseLong(sent) != crc32.getValue()) {
            throw new Refusal(400, "CRC32 mismatch: sent " + sent + ", computed " + crc32.getValue());
        }
        int blockSize = Integer.parseInt(headers.getFirst("Encrypt-Block-Size"));
        ByteArrayOutputStream plain = new ByteArrayOutputStream(encrypted.length);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        for (int offset = 0; offset < encrypted.length; offset += blockSize) {
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(token.aesKey, "AES"), new IvParameterSpec(new byte[16]));
            plain.writeBytes(aes.doFinal(encrypted, offset, Math.min(blockSize, encrypted.length - offset)));
        }
        return plain.toByteArray();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        if (value == null) {
            throw new Refusal(400, name + " missing");
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, byte[]> multipart(Headers headers, byte[] body) {
        String type = String.valueOf(headers.getFirst("Content-Type"));
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int position = indexOf(body, boundary, 0) + boundary.length;
        while (body[position] != '-') {
            int headEnd = indexOf(body, separator, position);
            String head = new String(body, position, headEnd - position, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, boundary, headEnd + 4);
            String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            position = next + boundary.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new Refusal(400, "malformed multipart body");
    }
}

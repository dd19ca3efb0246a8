package com.gartavan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ID-photo API and the Baidu-style fallback API of the replacement server. Every request is a form
 * (application/x-www-form-urlencoded) whose field image is a base64 image file.
 * <ul>
 * <li>POST /api/idphoto/face_detect (image, detector_type) → {"face_count":n,"faces":[{left,top,width,height}]}</li>
 * <li>POST /api/idphoto/idphoto (image, width, height) → PNG: the person on a transparent background, cropped
 * around the face to the ratio and scaled to width x height</li>
 * <li>POST /api/idphoto/crop (image, width, height) → PNG: the same crop without the cut-out</li>
 * <li>POST /api/idphoto/layout (image, width, height, paper_size, crop_line) → PNG print sheet at 300 dpi</li>
 * </ul>
 * Errors there: HTTP 400 (unreadable image, bad parameter) or 422 (no face) with {"code":..,"msg":..}.
 * Baidu style: GET|POST /oauth/2.0/token?grant_type=client_credentials&client_id=.. → {"access_token",..};
 * POST /rest/2.0/image-classify/v1/body_seg?access_token=.. (image) → {"person_num","foreground": base64 PNG};
 * POST /rest/2.0/face/v3/detect?access_token=.. (image, image_type=BASE64) → {"error_code":0,"result":
 * {"face_num","face_list":[{"location":{..}}]}}; errors as HTTP 200 with error_code / error_msg.
 */
final class IdPhotoHandlers {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private IdPhotoHandlers() {
    }

    static void register(HttpServer server) {
        server.createContext("/api/idphoto/face_detect", api(IdPhotoHandlers::faceDetect));
        server.createContext("/api/idphoto/idphoto", api(f -> idPhoto(f, true)));
        server.createContext("/api/idphoto/crop", api(f -> idPhoto(f, false)));
        server.createContext("/api/idphoto/layout", api(IdPhotoHandlers::layout));
        server.createContext("/oauth/2.0/token", IdPhotoHandlers::token);
        server.createContext("/rest/2.0/image-classify/v1/body_seg", baidu(IdPhotoHandlers::bodySeg));
        server.createContext("/rest/2.0/face/v3/detect", baidu(IdPhotoHandlers::baiduFace));
    }

    /** An answer: status, content type, body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private interface Work {
        Answer run(Map<String, String> form) throws Exception;
    }

    private static HttpHandler api(Work work) {
        return ex -> {
            Answer answer;
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new Failure(405, 405, "只支持POST");
                }
                answer = work.run(form(ex));
            } catch (Failure f) {
                answer = json(f.status, "{\"code\":" + f.code + ",\"msg\":\"" + esc(f.getMessage()) + "\"}");
            } catch (Exception e) {
                answer = json(500, "{\"code\":500,\"msg\":\"服务器内部错误: " + esc(String.valueOf(e)) + "\"}");
            }
            send(ex, answer);
        };
    }

    private static HttpHandler baidu(Work work) {
        return ex -> {
            Answer answer;
            try {
                Map<String, String> form = form(ex);
                if (!TOKENS.contains(form.getOrDefault("access_token", ""))) {
                    throw new Failure(200, 110, "Access token invalid or no longer valid");
                }
                answer = work.run(form);
            } catch (Failure f) {
                answer = json(200, "{\"error_code\":" + f.code + ",\"error_msg\":\"" + esc(f.getMessage()) + "\"}");
            } catch (Exception e) {
                answer = json(200, "{\"error_code\":282000,\"error_msg\":\"internal error: " + esc(String.valueOf(e)) + "\"}");
            }
            send(ex, answer);
        };
    }

    private static Answer faceDetect(Map<String, String> form) throws Exception {
        int[] face = face(image(form, 400));
        return json(200, "{\"code\":0,\"detector_type\":\"" + esc(form.getOrDefault("detector_type", "")) + "\","
                + "\"face_count\":1,\"faces\":[" + box(face) + "]}");
    }

    private static Answer idPhoto(Map<String, String> form, boolean cutOut) throws Exception {
        BufferedImage img = image(form, 400);
        int width = number(form, "width"), height = number(form, "height");
        BufferedImage photo = IdPhotoImaging.cropToFace(img, face(img), width, height);
        return png(cutOut ? IdPhotoImaging.cutOut(photo) : photo);
    }

    private static Answer layout(Map<String, String> form) throws Exception {
        BufferedImage img = image(form, 400);
        int width = number(form, "width"), height = number(form, "height");
        int paper = IdPhotoImaging.paperIndex(form.get("paper_size"));
        if (paper < 0) {
            throw new Failure(400, 400, "不支持的纸张尺寸: " + form.get("paper_size"));
        }
        BufferedImage photo = IdPhotoImaging.fitCentre(img, width, height);
        return png(IdPhotoImaging.layout(photo, width, height, paper, Boolean.parseBoolean(form.get("crop_line"))));
    }

    private static void token(HttpExchange ex) throws IOException {
        Answer answer;
        Map<String, String> form = form(ex);
        // Any non-empty client_id gets a token here, and client_secret is never read. Baidu's
        // token endpoint instead rejects credentials that do not belong to a registered app.
        String client = form.getOrDefault("client_id", "").trim();
        if (!"client_credentials".equals(form.get("grant_type"))) {
            answer = json(400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"unsupported grant type\"}");
        } else if (client.isEmpty()) {
            answer = json(400, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}");
        } else {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            StringBuilder token = new StringBuilder("24.");
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            // Tokens stay valid for the life of the process, unlike Baidu's, which expire after
            // the expires_in seconds.
            TOKENS.add(token.toString());
            answer = json(200, "{\"access_token\":\"" + token + "\",\"expires_in\":2592000,\"scope\":\"public\"}");
        }
        send(ex, answer);
    }

    private static Answer bodySeg(Map<String, String> form) throws Exception {
        BufferedImage img = image(form, 200);
        if (IdPhotoImaging.faceBox(img) == null) {
            throw new Failure(200, 222202, "pic not has person");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(IdPhotoImaging.cutOut(img), "png", out);
        return json(200, "{\"log_id\":" + System.nanoTime() + ",\"person_num\":1,\"foreground\":\""
                + Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}");
    }

    private static Answer baiduFace(Map<String, String> form) throws Exception {
        if (!"BASE64".equals(form.getOrDefault("image_type", "BASE64"))) {
            throw new Failure(200, 222200, "image_type format error");
        }
        int[] f = IdPhotoImaging.faceBox(image(form, 200));
        if (f == null) {
            throw new Failure(200, 222202, "pic not has face");
        }
        return json(200, "{\"error_code\":0,\"error_msg\":\"SUCCESS\",\"log_id\":" + System.nanoTime()
                + ",\"result\":{\"face_num\":1,\"face_list\":[{\"face_probability\":1,\"location\":{"
                + "\"left\":" + f[0] + ",\"top\":" + f[1] + ",\"width\":" + f[2] + ",\"height\":" + f[3]
                + ",\"rotation\":0}}]}}");
    }

    private static int[] face(BufferedImage img) throws Failure {
        int[] face = IdPhotoImaging.faceBox(img);
        if (face == null) {
            throw new Failure(422, 1001, "没有检测到人脸");
        }
        return face;
    }

    /** The form's image field decoded; unreadable → Failure (status 400 for the ID-photo API, 200 Baidu style). */
    private static BufferedImage image(Map<String, String> form, int status) throws Failure {
        String data = form.get("image");
        BufferedImage img = null;
        if (data != null && !data.isEmpty()) {
            try {
                img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
            } catch (IllegalArgumentException | IOException e) {
                img = null;
            }
        }
        if (img == null) {
            throw status == 200 ? new Failure(200, 216201, "image format error")
                    : new Failure(400, 1002, "图片无法识别");
        }
        return img;
    }

    private static int number(Map<String, String> form, String key) throws Failure {
        try {
            int n = Integer.parseInt(form.getOrDefault(key, "").trim());
            if (n > 0 && n <= 10000) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Failure(400, 1003, "尺寸参数错误: " + key);
    }

    private static String box(int[] f) {
        return "{\"left\":" + f[0] + ",\"top\":" + f[1] + ",\"width\":" + f[2] + ",\"height\":" + f[3] + "}";
    }

    /** Query and (urlencoded) body fields together. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), map);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), map);
        return map;
    }

    private static void parse(String text, Map<String, String> map) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Answer json(int status, String text) {
        return new Answer(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Answer(200, "image/png", out.toByteArray());
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    private static void send(HttpExchange ex, Answer answer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer.body);
        }
    }
}

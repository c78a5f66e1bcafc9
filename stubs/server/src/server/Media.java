// Part of the stand-in for the app's API server: placeholder PNGs, HTML pages, multipart bodies.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {

    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private Media() {
    }

    /** Width and height of each image size the data's image names are served in. */
    static int[] imageSize(String size) {
        if (size.equals("small")) {
            return new int[] {160, 90};
        } else if (size.equals("medium")) {
            return new int[] {320, 180};
        } else if (size.equals("large")) {
            return new int[] {640, 360};
        } else if (size.equals("icon")) {
            return new int[] {64, 64};
        }
        return null;
    }

    /**
     * A plain placeholder: a background colour taken from the name with a lighter centred panel,
     * encoded as an RGB PNG (zlib stream from java.util.zip, no imaging library).
     */
    static byte[] placeholderPng(String name, int width, int height) {
        int hash = name.hashCode();
        int r = 40 + (hash & 0x7f), g = 60 + ((hash >> 7) & 0x7f), b = 80 + ((hash >> 14) & 0x7f);
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0;
            boolean rowInPanel = y >= height / 3 && y < height - height / 3;
            for (int x = 0; x < width; x++) {
                boolean panel = rowInPanel && x >= width / 3 && x < width - width / 3;
                raw[i++] = (byte) (panel ? (r + 255) / 2 : r);
                raw[i++] = (byte) (panel ? (g + 255) / 2 : g);
                raw[i++] = (byte) (panel ? (b + 255) / 2 : b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type RGB
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(LATIN1);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void putInt(byte[] to, int at, int value) {
        to[at] = (byte) (value >>> 24);
        to[at + 1] = (byte) (value >>> 16);
        to[at + 2] = (byte) (value >>> 8);
        to[at + 3] = (byte) value;
    }

    static String html(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small page: a title, an optional image, paragraphs already escaped or built by the caller. */
    static String page(String title, String imageUrl, String bodyHtml) {
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(html(title)).append("</title>")
                .append("<style>body{font-family:sans-serif;margin:8px;color:#222}img{max-width:100%}</style>")
                .append("</head><body><h3>").append(html(title)).append("</h3>");
        if (imageUrl != null) {
            page.append("<img src=\"").append(html(imageUrl)).append("\" alt=\"\">");
        }
        return page.append(bodyHtml).append("</body></html>").toString();
    }

    /**
     * Splits a multipart/form-data body: text parts go to fields, parts with a filename to files
     * (both keyed by the part's name).
     */
    static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            throw new IOException("multipart body without a boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start = skipLineEnd(body, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), start);
            if (headersEnd < 0) {
                throw new IOException("multipart part without headers");
            }
            String headers = new String(body, start, headersEnd - start, UTF8);
            int contentStart = headersEnd + 4;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) {
                throw new IOException("multipart body not closed");
            }
            int contentEnd = next;
            if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            String name = headerParameter(headers, "name");
            String filename = headerParameter(headers, "filename");
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            if (name != null) {
                if (filename != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, UTF8));
                }
            }
            at = next;
        }
    }

    private static int skipLineEnd(byte[] body, int at) {
        if (at < body.length && body[at] == '\r') {
            at++;
        }
        if (at < body.length && body[at] == '\n') {
            at++;
        }
        return at;
    }

    private static String headerParameter(String headers, String parameter) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(parameter + "=")) {
                    String value = piece.substring(parameter.length() + 1);
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

/*
 * Task attachment and photo upload endpoints of the stub backend (stand-in for the app's server, which can't be had).
 *
 * Attachments of a task step are kept in memory, keyed by workspace / task / step (D14-D17): listed,
 * added from a cloud file or folder, uploaded, deleted. The in-app camera uploads its pages one by one and then
 * asks for them to be combined into one PDF: for a task step (D19 makes the attachment, D20 takes a
 * page, D21 combines) or for the workspace's documents (G24 takes a page, G25 combines into a PDF
 * file in a folder of the file tree, server.docs). Pages must be JPEG pictures; the PDF holds one page
 * per picture, each picture embedded as it was uploaded.
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class AttachmentApi {

    private static final String STEP = "/coqui/v2016/{ws}/task/{tid}/step/{sid}/attachment";

    /** An attachment of a task step (the app's AttachmentBean). */
    private static final class Attachment {
        final String id = newId();
        String fileId;
        String name;
        /** "file", or "folder" for a cloud folder (the app opens it in its folder list) */
        String type = "file";
        /** "-1" 生成失败, "0" 生成中, "1" 正常 */
        String status = "1";
        String statusTitle = "";
        String link = "";
        byte[] content = new byte[0];
    }

    /** An uploaded page picture waiting to be combined; owner is the step key or the workspace. */
    private static final class Page {
        final String id = newId();
        String owner;
        String user;
        String name;
        byte[] data;
    }

    private final StubServer server;
    private final Store store;
    private final Map<String, List<Attachment>> attachments = new LinkedHashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();

    private AttachmentApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer s) {
        AttachmentApi a = new AttachmentApi(s);
        s.route("POST", STEP + "/createAttachment", a::createForPhotos);
        s.route("POST", STEP + "/upload", a::uploadTaskPage);
        s.route("POST", STEP + "/generateAttachment", a::generate);
        s.route("GET", STEP + "/{aid}/file", a::download);
        s.route("GET", STEP, a::list);
        s.route("POST", STEP, a::add);
        s.route("DELETE", STEP + "/{aid}", a::delete);
        s.route("POST", "/document/v2017/ws/{ws}/file/pdf/uploadpic", a::uploadDocPage);
        s.route("POST", "/document/v2017/ws/{ws}/file/pdf/combine", a::combineDoc);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---------------------------------------------------------------- task step attachments

    private Store.User member(Req req) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Store.Workspace w = store.workspace(req.var("ws"));
        if (w == null || !store.isMember(w.id, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        return u;
    }

    private static String stepKey(Req req) {
        return req.var("ws") + "/" + req.var("tid") + "/" + req.var("sid");
    }

    private synchronized List<Attachment> of(String key) {
        return attachments.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private synchronized Attachment find(String key, String id) {
        for (Attachment a : of(key)) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        throw new ApiError(404, "附件不存在");
    }

    private JsonObject bean(Attachment a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("fileId", a.fileId);
        o.addProperty("name", a.name);
        o.addProperty("type", a.type);
        o.addProperty("status", a.status);
        o.addProperty("statusTitle", a.statusTitle);
        o.addProperty("link", a.link);
        o.addProperty("size", a.content.length);
        return o;
    }

    private String fileUrl(Req req, Attachment a) {
        return server.url() + "/coqui/v2016/" + req.var("ws") + "/task/" + req.var("tid") + "/step/"
                + req.var("sid") + "/attachment/" + a.id + "/file";
    }

    /** D14: {items:[AttachmentBean]} (read at the top level) */
    private Reply list(Req req) {
        member(req);
        JsonArray items = new JsonArray();
        synchronized (this) {
            for (Attachment a : of(stepKey(req))) {
                items.add(bean(a));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "success");
        o.add("items", items);
        return Reply.ok(o);
    }

    /** D15 (JSON {resourceUrl, resourceName}): a cloud file or folder as attachment; D16 (multipart): an uploaded file. */
    private Reply add(Req req) {
        member(req);
        Attachment a = new Attachment();
        if (req.contentType.startsWith("multipart/")) {
            Multipart.Part p = Multipart.filePart(req);
            if (p == null || p.filename == null || p.filename.trim().isEmpty()) {
                throw new ApiError(400, "没有上传的文件");
            }
            a.name = p.filename.trim();
            a.content = p.data;
            a.fileId = a.id;
            a.link = fileUrl(req, a);
        } else {
            String fileId = req.field("resourceUrl");
            DocApi.Node n = server.docs.node(fileId);
            if (n == null || !n.workspace.equals(req.var("ws"))) {
                throw new ApiError(404, "文件不存在");
            }
            String name = req.field("resourceName");
            a.name = name == null || name.isEmpty() ? n.name : name;
            a.fileId = n.id;
            if (n.folder) {
                a.type = "folder";
            } else {
                a.link = server.url() + "/document/id/file/" + n.id;
            }
        }
        synchronized (this) {
            of(stepKey(req)).add(a);
        }
        return Reply.ok(bean(a));
    }

    /** D17: {result} */
    private Reply delete(Req req) {
        member(req);
        synchronized (this) {
            Attachment a = find(stepKey(req), req.var("aid"));
            of(stepKey(req)).remove(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.addProperty("message", "success");
        o.addProperty("result", "success");
        return Reply.ok(o);
    }

    private Reply download(Req req) {
        member(req);
        byte[] data;
        synchronized (this) {
            data = find(stepKey(req), req.var("aid")).content;
        }
        return new Reply(200, "application/octet-stream", data);
    }

    /** D19: a new attachment for the photos about to be uploaded, "生成中" until they are combined. */
    private Reply createForPhotos(Req req) {
        member(req);
        String name = req.q("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "请输入文档名称");
        }
        Attachment a = new Attachment();
        a.name = pdfName(name);
        a.status = "0";
        a.statusTitle = "生成中";
        a.fileId = a.id;
        a.link = fileUrl(req, a);
        synchronized (this) {
            of(stepKey(req)).add(a);
        }
        return Reply.envelope(bean(a));
    }

    /** D20: one page picture of a task step; answers {id}. */
    private Reply uploadTaskPage(Req req) {
        Store.User u = member(req);
        return Reply.envelope(idOf(storePage(req, stepKey(req), u)));
    }

    /** D21: the pages (fileList, in order) become the PDF content of the attachment. */
    private Reply generate(Req req) {
        Store.User u = member(req);
        String key = stepKey(req);
        Attachment a;
        synchronized (this) {
            a = find(key, req.q("attachmentId"));
        }
        List<Page> list = takePages(req.q("fileList"), key, u);
        byte[] pdf = Pdf.of(list);
        synchronized (this) {
            a.content = pdf;
            a.status = "1";
            a.statusTitle = "";
            String name = req.q("name");
            if (name != null && !name.trim().isEmpty()) {
                a.name = pdfName(name);
            }
        }
        return Reply.envelope(bean(a));
    }

    // ---------------------------------------------------------------- document pages

    /** G24: one page picture for the workspace's documents; answers {id}. */
    private Reply uploadDocPage(Req req) {
        Store.User u = member(req);
        return Reply.envelope(idOf(storePage(req, req.var("ws"), u)));
    }

    /** G25: the pages (fileList, in order) become a PDF file named name.pdf in folder parentId ("" = root). */
    private Reply combineDoc(Req req) {
        Store.User u = member(req);
        String name = req.q("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, "请输入文档名称");
        }
        List<Page> list = takePages(req.q("fileList"), req.var("ws"), u);
        DocApi.Node n = server.docs.addFile(req.var("ws"), req.q("parentId"), pdfName(name), Pdf.of(list), u.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("name", n.name);
        return Reply.envelope(o);
    }

    // ---------------------------------------------------------------- pages

    private static String pdfName(String name) {
        String n = name.trim();
        return n.toLowerCase().endsWith(".pdf") ? n : n + ".pdf";
    }

    private static JsonObject idOf(Page p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        return o;
    }

    private Page storePage(Req req, String owner, Store.User u) {
        Multipart.Part part = Multipart.filePart(req);
        byte[] data = part != null ? part.data : req.rawBody;
        if (data.length == 0) {
            throw new ApiError(400, "没有上传的文件");
        }
        String size = req.q("size");
        if (size != null && !size.isEmpty() && !size.trim().equals(String.valueOf(data.length))) {
            throw new ApiError(400, "文件上传不完整");
        }
        if (Pdf.jpegSize(data) == null) {
            throw new ApiError(400, "只能上传 JPEG 图片");
        }
        Page p = new Page();
        p.owner = owner;
        p.user = u.id;
        p.name = req.q("name");
        p.data = data;
        synchronized (this) {
            pages.put(p.id, p);
        }
        return p;
    }

    /** The pages of the comma-separated ids, in that order; they are used up by the combining. */
    private synchronized List<Page> takePages(String fileList, String owner, Store.User u) {
        List<Page> list = new ArrayList<>();
        if (fileList != null) {
            for (String id : fileList.split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                Page p = pages.get(id.trim());
                if (p == null || !p.owner.equals(owner) || !p.user.equals(u.id)) {
                    throw new ApiError(404, "图片不存在，请重新上传");
                }
                list.add(p);
            }
        }
        if (list.isEmpty()) {
            throw new ApiError(400, "没有要合成的图片");
        }
        for (Page p : list) {
            pages.remove(p.id);
        }
        return list;
    }

    // ---------------------------------------------------------------- multipart

    private static final class Multipart {

        static final class Part {
            String filename;
            byte[] data;
        }

        /** The first part of a multipart/form-data body that carries a filename, or null. */
        static Part filePart(Req req) {
            String ct = req.contentType;
            int b = ct.indexOf("boundary=");
            if (!ct.startsWith("multipart/") || b < 0) {
                return null;
            }
            String boundary = ct.substring(b + 9).split(";")[0].trim();
            if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] body = req.rawBody;
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                int headEnd = indexOf(body, blank, start);
                int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
                if (end < 0) {
                    return null;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int f = head.indexOf("filename=\"");
                if (f >= 0) {
                    Part p = new Part();
                    p.filename = head.substring(f + 10, Math.max(f + 10, head.indexOf('"', f + 10)));
                    p.data = Arrays.copyOfRange(body, headEnd + 4, end);
                    return p;
                }
                pos = end + 2;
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

    // ---------------------------------------------------------------- PDF

    /** A PDF with one page per JPEG picture, the page the picture's size (1 px = 1 pt). */
    private static final class Pdf {

        /** {width, height, components} from the JPEG's frame header, or null when it is not a JPEG. */
        static int[] jpegSize(byte[] d) {
            if (d.length < 4 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8) {
                return null;
            }
            int i = 2;
            while (i + 9 < d.length) {
                if ((d[i] & 0xFF) != 0xFF) {
                    return null;
                }
                int marker = d[i + 1] & 0xFF;
                if (marker == 0xFF) {
                    i++;
                    continue;
                }
                int len = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
                boolean frame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
                if (frame) {
                    int h = ((d[i + 5] & 0xFF) << 8) | (d[i + 6] & 0xFF);
                    int w = ((d[i + 7] & 0xFF) << 8) | (d[i + 8] & 0xFF);
                    int comps = d[i + 9] & 0xFF;
                    return w > 0 && h > 0 ? new int[] {w, h, comps} : null;
                }
                i += 2 + len;
            }
            return null;
        }

        static byte[] of(List<Page> pages) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            write(out, "%PDF-1.4\n");
            int n = pages.size();
            // 1 catalog, 2 page tree, then for page k: 3+3k page, 4+3k picture, 5+3k content
            StringBuilder kids = new StringBuilder();
            for (int k = 0; k < n; k++) {
                kids.append(3 + 3 * k).append(" 0 R ");
            }
            object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            object(out, offsets, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
            for (int k = 0; k < n; k++) {
                byte[] jpeg = pages.get(k).data;
                int[] size = jpegSize(jpeg);
                int w = size[0];
                int h = size[1];
                String space = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
                object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                        + " /Resources << /XObject << /Im" + k + " " + (4 + 3 * k) + " 0 R >> >>"
                        + " /Contents " + (5 + 3 * k) + " 0 R >>");
                offsets.add(out.size());
                write(out, offsets.size() + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace " + space + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                        + " >>\nstream\n");
                out.write(jpeg, 0, jpeg.length);
                write(out, "\nendstream\nendobj\n");
                String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + k + " Do Q";
                object(out, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
            }
            int xref = out.size();
            StringBuilder table = new StringBuilder();
            table.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
            for (int off : offsets) {
                table.append(String.format("%010d 00000 n \n", off));
            }
            table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            write(out, table.toString());
            return out.toByteArray();
        }

        private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) {
            offsets.add(out.size());
            write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        private static void write(ByteArrayOutputStream out, String text) {
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
    }
}

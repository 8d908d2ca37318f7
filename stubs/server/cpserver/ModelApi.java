/*
 * Model file endpoints of the stub backend (stand-in for the app's server, which can't be had):
 * a model file's resources, its layout tree and its sheets (server-api.md G15, G16).
 *
 * The layout tree comes out of the modelling software, which the app only reads; so each model file
 * of the document tree (DocApi) gets the tree in models-seed.json the first time it is asked for, and
 * from then on it lives in memory. /workspace/{ws}/file/id/{id}?resource answers it as RequestAPI's
 * "getresource" reads it ({layouts:[{id,name,folders,views} | {id,name,representations}],
 * views:[{id,name,representations:[{type,path}]}]}); with &path= it answers that sheet as a one-page
 * PDF drawn for the file (the viewer opens it by that address). Requests without ?resource are left
 * to DocApi (the handler answers null).
 */
package cpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cpserver.StubServer.ApiError;
import cpserver.StubServer.Reply;
import cpserver.StubServer.Req;

final class ModelApi {

    /** Shape of models-seed.json. */
    private static final class Seed {
        List<String> modelExtensions = new ArrayList<>();
        List<SeedSheet> sheets = new ArrayList<>();
        List<SeedLayout> layouts = new ArrayList<>();
    }

    private static final class SeedSheet {
        String id;
        String number;
        String name;
    }

    /** A layout or folder (folders and / or views, ids of sheets), or with only view: a sheet placed there. */
    private static final class SeedLayout {
        String name;
        String view;
        List<SeedLayout> folders;
        List<String> views;
    }

    /** One sheet of a model file. */
    static final class Sheet {
        String id;
        String number;
        String name;
        /** The resource path the app asks for (&path=). */
        String path;
    }

    /** The resources of one model file: the tree as answered and its sheets by path. */
    private static final class Model {
        final JsonObject tree = new JsonObject();
        final Map<String, Sheet> byPath = new LinkedHashMap<>();
    }

    private final StubServer server;
    private final Store store;
    private final Seed seed;
    /** file id -> its resources */
    private final Map<String, Model> models = new LinkedHashMap<>();

    private ModelApi(StubServer server) {
        this.server = server;
        this.store = server.store;
        this.seed = loadSeed();
    }

    static void register(StubServer s) {
        ModelApi m = new ModelApi(s);
        // registered before DocApi: only ?resource requests are taken here (G15, G16)
        s.route("GET", "/workspace/{ws}/file/id/{id}", m::resource);
    }

    private static Seed loadSeed() {
        try (InputStream in = ModelApi.class.getResourceAsStream("models-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("models-seed.json not found next to cpserver.ModelApi");
            }
            return StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("models-seed.json could not be read", e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Store.User member(Req req, String ws) {
        Store.User u = store.userOfToken(req.token());
        if (u == null) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        Store.Workspace w = store.workspace(ws);
        if (w == null || !store.isMember(w.id, u.id)) {
            throw new ApiError(403, "不是该工作空间的成员");
        }
        return u;
    }

    private boolean isModel(DocApi.Node n) {
        int dot = n.name.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return seed.modelExtensions.contains(ext);
    }

    /** The model file's resources; made from the seed the first time. */
    private synchronized Model modelOf(DocApi.Node n) {
        Model m = models.get(n.id);
        if (m != null) {
            return m;
        }
        m = new Model();
        Map<String, Sheet> sheets = new LinkedHashMap<>();
        JsonArray views = new JsonArray();
        for (SeedSheet s : seed.sheets) {
            Sheet sheet = new Sheet();
            sheet.id = s.id;
            sheet.number = s.number;
            sheet.name = s.name;
            sheet.path = "sheets/" + s.id + ".pdf";
            sheets.put(sheet.id, sheet);
            m.byPath.put(sheet.path, sheet);
            JsonObject v = new JsonObject();
            v.addProperty("id", sheet.id);
            v.addProperty("name", sheet.name);
            v.add("representations", representations(sheet));
            views.add(v);
        }
        m.tree.add("layouts", layouts(seed.layouts, "layout", sheets));
        m.tree.add("views", views);
        models.put(n.id, m);
        return m;
    }

    private static JsonArray representations(Sheet sheet) {
        JsonArray list = new JsonArray();
        JsonObject pdf = new JsonObject();
        pdf.addProperty("type", "pdf");
        pdf.addProperty("path", sheet.path);
        list.add(pdf);
        return list;
    }

    /** Layouts and folders get ids by their place in the tree (layout-1, layout-1-2, ...). */
    private static JsonArray layouts(List<SeedLayout> list, String prefix, Map<String, Sheet> sheets) {
        JsonArray out = new JsonArray();
        if (list == null) {
            return out;
        }
        int i = 0;
        for (SeedLayout l : list) {
            i++;
            JsonObject o = new JsonObject();
            if (l.view != null) {
                Sheet sheet = sheets.get(l.view);
                if (sheet == null) {
                    throw new IllegalStateException("models-seed.json: no sheet " + l.view);
                }
                o.addProperty("id", sheet.id);
                o.addProperty("name", sheet.name);
                o.add("representations", representations(sheet));
            } else {
                String id = prefix + "-" + i;
                o.addProperty("id", id);
                o.addProperty("name", l.name);
                o.add("folders", layouts(l.folders, id, sheets));
                JsonArray ids = new JsonArray();
                if (l.views != null) {
                    for (String v : l.views) {
                        if (!sheets.containsKey(v)) {
                            throw new IllegalStateException("models-seed.json: no sheet " + v);
                        }
                        ids.add(v);
                    }
                }
                o.add("views", ids);
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- resources (G15) and sheets (G16)

    private Reply resource(Req req) {
        if (!req.query.containsKey("resource")) {
            return null;
        }
        String ws = req.var("ws");
        member(req, ws);
        DocApi.Node n = server.docs == null ? null : server.docs.node(req.var("id"));
        if (n == null || !n.workspace.equals(ws)) {
            throw new ApiError(404, "文件不存在");
        }
        if (n.folder || !isModel(n)) {
            throw new ApiError(400, "该文件不是模型文件，没有图纸");
        }
        Model m = modelOf(n);
        String path = req.q("path");
        if (path == null) {
            return Reply.ok(m.tree);
        }
        Sheet sheet;
        synchronized (this) {
            sheet = m.byPath.get(path.trim());
        }
        if (sheet == null) {
            throw new ApiError(404, "图纸不存在");
        }
        return Reply.bytes(req, pdf(n.name, sheet), "application/pdf");
    }

    /**
     * A one-page PDF (A3 landscape): border, title block with the sheet number and a plan whose rooms
     * follow the file and the sheet; the sheet's name is the document's title.
     */
    static byte[] pdf(String fileName, Sheet sheet) {
        int hash = (fileName + "/" + sheet.id).hashCode();
        StringBuilder c = new StringBuilder();
        c.append("1 w 20 20 1151 802 re S\n");
        c.append("0.5 w 851 20 320 90 re S\n");
        c.append("BT /F1 28 Tf 871 70 Td (").append(pdfText(sheet.number)).append(") Tj ET\n");
        c.append("BT /F1 10 Tf 871 40 Td (").append(pdfText(sheet.id)).append(") Tj ET\n");
        int cols = 3 + Math.floorMod(hash, 4);
        int rows = 2 + Math.floorMod(hash >> 4, 3);
        int left = 120;
        int bottom = 180;
        int width = 800;
        int height = 520;
        c.append("2 w ").append(left).append(' ').append(bottom).append(' ').append(width).append(' ')
                .append(height).append(" re S\n0.8 w\n");
        for (int i = 1; i < cols; i++) {
            int x = left + width * i / cols;
            c.append(x).append(' ').append(bottom).append(" m ").append(x).append(' ').append(bottom + height)
                    .append(" l S\n");
        }
        for (int j = 1; j < rows; j++) {
            int y = bottom + height * j / rows;
            c.append(left).append(' ').append(y).append(" m ").append(left + width).append(' ').append(y)
                    .append(" l S\n");
        }
        byte[] content = c.toString().getBytes(StandardCharsets.ISO_8859_1);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets.add(out.size());
        write(out, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 1191 842] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>\nendobj\n");
        offsets.add(out.size());
        write(out, "4 0 obj\n<< /Length " + content.length + " >>\nstream\n");
        out.writeBytes(content);
        write(out, "\nendstream\nendobj\n");
        offsets.add(out.size());
        write(out, "5 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>\nendobj\n");
        offsets.add(out.size());
        write(out, "6 0 obj\n<< /Title <" + utf16Hex(sheet.name) + "> /Subject <" + utf16Hex(fileName)
                + "> >>\nendobj\n");
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 7\n0000000000 65535 f \n");
        for (int off : offsets) {
            x.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        x.append("trailer\n<< /Size 7 /Root 1 0 R /Info 6 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Text for a Helvetica string: printable ASCII only, ( ) \ escaped. */
    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : (s == null ? "" : s).toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch >= 0x20 && ch < 0x7f) {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /** A PDF text string in UTF-16BE with its byte order mark, as hex. */
    private static String utf16Hex(String s) {
        StringBuilder b = new StringBuilder("FEFF");
        for (byte x : (s == null ? "" : s).getBytes(StandardCharsets.UTF_16BE)) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }
}

/*
 * Stand-in for the function modules and structure types of the SAP system behind the JCo
 * stand-in: their definitions (from which the repository computes metadata) and what they do.
 */
package standin.sapsystem;

import static com.sap.conn.jco.rt.AbstractMetaData.Field.record;
import static com.sap.conn.jco.rt.AbstractMetaData.Field.scalar;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.BCD;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.CHAR;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.FLOAT;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.INT;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.NUM;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.STRUCTURE;
import static com.sap.conn.jco.rt.AbstractMetaData.Type.TABLE;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.AbstractMetaData.Field;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Defines, in fixed maps, the structure types and function modules of the simulated system: each
 * module lists its import, export and table fields, from which metadata is computed, and a body
 * that Session.call reaches through run with the calling session. Bodies read the function's
 * import and table parameters and fill its exports or tables, and message writes BAPIRET2-style
 * results either into a structure or into a new table row. The session's buffer is the shared
 * state: Z_NOTE_CREATE adds each non-blank note text to it, BAPI_TRANSACTION_COMMIT hands the
 * buffered notes to SapSystem.commit under the session's client and then empties the buffer, and
 * BAPI_TRANSACTION_ROLLBACK only empties it. Z_NOTE_LIST therefore shows a note only after a
 * commit in the same client, and notes buffered by a session that ends without a commit never
 * reach it.
 */
public final class FunctionModules {

    /** A function module: its parameters by list and what it does in a session. */
    public static final class FunctionModule {
        private final List<Field> imports;
        private final List<Field> exports;
        private final List<Field> tables;
        private final BiConsumer<Session, JCoFunction> body;

        FunctionModule(List<Field> imports, List<Field> exports, List<Field> tables, BiConsumer<Session, JCoFunction> body) {
            this.imports = imports;
            this.exports = exports;
            this.tables = tables;
            this.body = body;
        }

        public List<Field> getImports() {
            return imports;
        }

        public List<Field> getExports() {
            return exports;
        }

        public List<Field> getTables() {
            return tables;
        }

        /** No function module of the stand-in system has changing parameters. */
        public List<Field> getChanging() {
            return List.of();
        }
    }

    private static final Map<String, List<Field>> STRUCTURES = Map.of(
        "BAPIRET2", List.of(
            scalar("TYPE", CHAR, 1, 0, "Message type: S success, E error"),
            scalar("ID", CHAR, 20, 0, "Message class"),
            scalar("NUMBER", NUM, 3, 0, "Message number"),
            scalar("MESSAGE", CHAR, 220, 0, "Message text")),
        "RFCTEST", List.of(
            scalar("RFCFLOAT", FLOAT, 8, 0, "Floating point number"),
            scalar("RFCCHAR4", CHAR, 4, 0, "Characters, 4"),
            scalar("RFCINT4", INT, 4, 0, "Integer, 4 bytes"),
            scalar("RFCNUM5", NUM, 5, 0, "Digits, 5"),
            scalar("RFCBCD", BCD, 8, 2, "Packed number, 15 digits, 2 decimals"),
            scalar("RFCDATA", CHAR, 40, 0, "Characters, 40")),
        "ZNOTE", List.of(
            scalar("TEXT", CHAR, 60, 0, "Note text"),
            scalar("CREATED_BY", CHAR, 12, 0, "User who committed the note"),
            scalar("COMMIT_WAIT", CHAR, 1, 0, "X: committed with WAIT")));

    private static final Map<String, FunctionModule> MODULES = Map.of(
        "STFC_CONNECTION", new FunctionModule(
            List.of(scalar("REQUTEXT", CHAR, 255, 0, "Text to echo")),
            List.of(scalar("ECHOTEXT", CHAR, 255, 0, "REQUTEXT echoed"),
                scalar("RESPTEXT", CHAR, 255, 0, "Who answered")),
            List.of(), FunctionModules::connection),
        "STFC_STRUCTURE", new FunctionModule(
            List.of(record("IMPORTSTRUCT", STRUCTURE, "RFCTEST", "Structure to echo")),
            List.of(record("ECHOSTRUCT", STRUCTURE, "RFCTEST", "IMPORTSTRUCT echoed"),
                scalar("RESPTEXT", CHAR, 255, 0, "Who answered, rows received and returned")),
            List.of(record("RFCTABLE", TABLE, "RFCTEST", "Rows echoed, IMPORTSTRUCT appended")),
            FunctionModules::structure),
        "BAPI_TRANSACTION_COMMIT", new FunctionModule(
            List.of(scalar("WAIT", CHAR, 1, 0, "X: wait until the changes are written").optional("SPACE")),
            List.of(record("RETURN", STRUCTURE, "BAPIRET2", "Result")),
            List.of(), FunctionModules::commit),
        "BAPI_TRANSACTION_ROLLBACK", new FunctionModule(
            List.of(), List.of(record("RETURN", STRUCTURE, "BAPIRET2", "Result")),
            List.of(), FunctionModules::rollback),
        "Z_NOTE_CREATE", new FunctionModule(
            List.of(), List.of(),
            List.of(record("NOTES", TABLE, "ZNOTE", "Notes to buffer until a commit (TEXT)"),
                record("RETURN", TABLE, "BAPIRET2", "One message per note: E for a note without text")),
            FunctionModules::createNotes),
        "Z_NOTE_LIST", new FunctionModule(
            List.of(), List.of(),
            List.of(record("NOTES", TABLE, "ZNOTE", "Notes committed in the client")),
            FunctionModules::listNotes));

    private FunctionModules() {
    }

    /** The named function module, or null. */
    public static FunctionModule get(String name) {
        return MODULES.get(name);
    }

    /** The fields of the named structure type, or null. */
    public static List<Field> structure(String name) {
        return STRUCTURES.get(name);
    }

    static void run(Session session, JCoFunction function) {
        MODULES.get(function.getName()).body.accept(session, function);
    }

    private static String answeredBy(Session session) {
        return String.format("SAP system %s, client %s, user %s, host %s", session.systemId, session.client,
            session.user, session.host);
    }

    private static void connection(Session session, JCoFunction function) {
        JCoParameterList exports = function.getExportParameterList();
        exports.setValue("ECHOTEXT", function.getImportParameterList().getField("REQUTEXT").getString());
        exports.setValue("RESPTEXT", answeredBy(session) + ", answered at " + LocalDateTime.now());
    }

    private static void structure(Session session, JCoFunction function) {
        JCoRecord input = function.getImportParameterList().getStructure("IMPORTSTRUCT");
        copy(input, function.getExportParameterList().getStructure("ECHOSTRUCT"));
        JCoTable table = function.getTableParameterList().getTable("RFCTABLE");
        int received = table.getNumRows();
        table.appendRows(1);
        copy(input, table);
        function.getExportParameterList().setValue("RESPTEXT", String.format("%s: %d rows received, %d returned",
            answeredBy(session), received, table.getNumRows()));
    }

    private static void copy(JCoRecord from, JCoRecord to) {
        for (Field field : STRUCTURES.get("RFCTEST")) {
            to.setValue(field.getName(), from.getField(field.getName()).getString());
        }
    }

    /** Buffers each note with a text in the session; a note without one is reported with TYPE E. */
    private static void createNotes(Session session, JCoFunction function) {
        JCoTable notes = function.getTableParameterList().getTable("NOTES");
        JCoTable messages = function.getTableParameterList().getTable("RETURN");
        if (notes.getNumRows() == 0) {
            message(messages, "E", 1, "No notes given");
        }
        for (int i = 0; i < notes.getNumRows(); i++) {
            notes.setRow(i);
            String text = notes.getField("TEXT").getString().trim();
            if (text.isEmpty()) {
                message(messages, "E", 2, String.format("Note %d has no text", i + 1));
            } else {
                session.buffer.add(text);
                message(messages, "S", 3, String.format("Note %d buffered until commit: %s", i + 1, text));
            }
        }
    }

    private static void commit(Session session, JCoFunction function) {
        String wait = "X".equals(function.getImportParameterList().getField("WAIT").getString()) ? "X" : "";
        SapSystem.commit(session.client, session.buffer.stream()
            .map(text -> new String[] {text, session.user, wait}).collect(Collectors.toList()));
        message(function.getExportParameterList().getStructure("RETURN"), "S", 10,
            String.format("%d changes committed%s", session.buffer.size(), wait.isEmpty() ? "" : " (WAIT)"));
        session.buffer.clear();
    }

    private static void rollback(Session session, JCoFunction function) {
        message(function.getExportParameterList().getStructure("RETURN"), "S", 11,
            String.format("%d changes rolled back", session.buffer.size()));
        session.buffer.clear();
    }

    private static void listNotes(Session session, JCoFunction function) {
        JCoTable notes = function.getTableParameterList().getTable("NOTES");
        for (String[] note : SapSystem.committed(session.client)) {
            notes.appendRows(1);
            notes.setValue("TEXT", note[0]);
            notes.setValue("CREATED_BY", note[1]);
            notes.setValue("COMMIT_WAIT", note[2]);
        }
    }

    /** Writes a message into the structure, or into a new row when it is a table. */
    private static void message(JCoRecord messages, String type, int number, String text) {
        if (messages instanceof JCoTable) {
            ((JCoTable) messages).appendRows(1);
        }
        messages.setValue("TYPE", type);
        messages.setValue("ID", "ZSTANDIN");
        messages.setValue("NUMBER", number);
        messages.setValue("MESSAGE", text);
    }
}

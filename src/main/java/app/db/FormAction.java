/*
 * Models event steps as a tree: each FormAction holds its own properties and two lists of
 * sub-steps, run on success or on failure. parseSteps turns form-file text into that tree. It uses
 * blockEnd to find each block's matching close tag and recurses into the cut-out onSuccess and
 * onFail blocks. describe and describeAll walk the tree back into text. Sub-steps receive their
 * parent's ownerId, so every step in one tree belongs to the same form object.
 */
package app.db;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;

/**
 * One step of a form field's event (onSet, onChange, onClick, onLinkResultOkay) or of a step's
 * onSuccess/onFail list. In the form file and in the designer's event fields each step is one
 * block named after its kind, with its blank properties left out:
 * <pre>
 * &lt;onSet&gt;
 *  &lt;runCondition&gt;...&lt;/runCondition&gt;
 *  &lt;command&gt;Save&lt;/command&gt;
 *  &lt;targetId&gt;...&lt;/targetId&gt;
 *  &lt;valueExpression&gt;...&lt;/valueExpression&gt;
 *  &lt;onSuccess&gt;...&lt;/onSuccess&gt; (one block per sub-step, written the same way)
 *  &lt;onFail&gt;...&lt;/onFail&gt;
 * &lt;/onSet&gt;
 * </pre>
 * parseSteps reads back what describe writes.
 */
public class FormAction {

    private static final String ON_SUCCESS = "onSuccess";
    private static final String ON_FAIL = "onFail";

    private String kind;
    private String parentId;
    private String runCondition;
    private String command;
    private String targetId;
    private String valueExpression;
    private ArrayList<FormAction> onSuccessActions;
    private ArrayList<FormAction> onFailActions;

    /**
     * parentId is the id of the form object that owns the step. A null targetId means that
     * object too.
     */
    public FormAction(String kind, String parentId, String runCondition, String command,
            String valueExpression, ArrayList<FormAction> onSuccessActions, ArrayList<FormAction> onFailActions) {
        this.kind = kind;
        this.parentId = parentId;
        this.runCondition = runCondition;
        this.command = command;
        this.valueExpression = valueExpression;
        this.onSuccessActions = onSuccessActions;
        this.onFailActions = onFailActions;
    }

    /**
     * Parses every top-level block named kind in text into a step owned by ownerId. Blank text,
     * or text with no such block, gives null.
     */
    public static ArrayList<FormAction> parseSteps(String text, String ownerId, String kind) {
        if (GeneralUtil.isBlank(text)) return null;
        ArrayList<FormAction> steps = new ArrayList<FormAction>();
        String open = GeneralUtil.openingTag(kind);
        int start = text.indexOf(open);
        int end;
        // The loop stops at the first block whose close tag is missing, so blocks after it are
        // never read. For "<onSet>a</onSet><onSet>b</onSet>", the first pass sets end just past
        // the first close tag, and the next search starts there.
        while (start >= 0 && (end = blockEnd(text, start, kind)) > 0) {
            // end from blockEnd points past the close tag, so the close tag's length is taken off
            // to leave only the text between the step's own tags.
            String body = text.substring(start + open.length(), end - GeneralUtil.closingTag(kind).length());
            // The sub-step blocks are cut out of the body, so that the step's own properties are
            // never read from a sub-step.
            String[] tags = {ON_SUCCESS, ON_FAIL};
            String[] subSteps = {"", ""};
            StringBuilder own = new StringBuilder();
            int pos = 0;
            while (true) {
                int success = body.indexOf(GeneralUtil.openingTag(ON_SUCCESS), pos);
                int fail = body.indexOf(GeneralUtil.openingTag(ON_FAIL), pos);
                // Picks whichever sub-step tag comes first. When neither exists, which is 1 and
                // subStart is fail, that is -1, which ends the loop.
                int which = success >= 0 && (fail < 0 || success < fail) ? 0 : 1;
                int subStart = which == 0 ? success : fail;
                int subEnd = subStart < 0 ? -1 : blockEnd(body, subStart, tags[which]);
                // An unclosed sub-step block also ends the loop, so its text stays among the
                // step's own properties.
                if (subEnd < 0) break;
                own.append(body, pos, subStart);
                // Several onSuccess blocks are concatenated, so the recursive parseSteps yields
                // one sub-step per block, in order.
                subSteps[which] += body.substring(subStart, subEnd);
                pos = subEnd;
            }
            // props is the body with every sub-step block removed. For example,
            // "<command>Save</command><onFail>...</onFail>" leaves "<command>Save</command>", so a
            // sub-step's command can never be taken for the step's own.
            String props = own.append(body.substring(pos)).toString();
            FormAction step = new FormAction(kind, ownerId, GeneralUtil.extractParam(props, "runCondition"),
                    GeneralUtil.extractParam(props, "command"), GeneralUtil.extractParam(props, "valueExpression"),
                    parseSteps(subSteps[0], ownerId, ON_SUCCESS), parseSteps(subSteps[1], ownerId, ON_FAIL));
            // targetId is set after construction because the constructor has no slot for it.
            step.setTargetId(GeneralUtil.extractParam(props, "targetId"));
            steps.add(step);
            // Searching on from end skips any same-named blocks nested inside the block just read,
            // so they are parsed only as part of its body.
            start = text.indexOf(open, end);
        }
        return steps.isEmpty() ? null : steps;
    }

    // The end of the <tag>...</tag> block opening at start, blocks of the same name nested in it
    // included; -1 when it is not closed.
    private static int blockEnd(String text, int start, String tag) {
        String open = GeneralUtil.openingTag(tag);
        String close = GeneralUtil.closingTag(tag);
        int depth = 0;
        int pos = start;
        // Each open tag found before the next close raises depth, and each close lowers it; the
        // loop ends when depth is back to 0. With tags <a> and </a> and text "<a><a></a></a>" from
        // 0: open at 0 gives depth 1, open at 3 gives 2, close at 6 gives 1, close at 10 gives 0,
        // so the result is 14.
        do {
            int nextOpen = text.indexOf(open, pos);
            int nextClose = text.indexOf(close, pos);
            // A missing close at any depth gives -1, including an open tag that is never closed at
            // all.
            if (nextClose < 0) return -1;
            if (nextOpen >= 0 && nextOpen < nextClose) {
                depth++;
                pos = nextOpen + open.length();
            } else {
                depth--;
                pos = nextClose + close.length();
            }
        } while (depth > 0);
        return pos;
    }

    /**
     * The steps' blocks separated by a blank line, as the designer shows them; null for no steps.
     */
    public static String describeAll(ArrayList<FormAction> steps) {
        // With no steps the result is null, so a field or step without sub-steps writes no text
        // for them.
        int size = GeneralUtil.sizeOf(steps);
        if (size == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // Two line breaks between blocks give the blank line that separates steps.
            if (i > 0) sb.append(GeneralUtil.newlines(2));
            sb.append(steps.get(i).describe());
        }
        return sb.toString();
    }

    /**
     * Writes the kind's open tag, then each non-blank property on its own line indented by one
     * space, then the close tag on its own line. A step of kind onSet whose only property is
     * command Save gives "<onSet>", " <command>Save</command>", "</onSet>". Inside the nested
     * sub-step text, only its first line gets the extra space.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder(GeneralUtil.openingTag(kind));
        appendProperty(sb, "runCondition", runCondition);
        appendProperty(sb, "command", command);
        appendProperty(sb, "targetId", targetId);
        appendProperty(sb, "valueExpression", valueExpression);
        // A null tag means the value is already a list of whole onSuccess or onFail blocks, so it
        // is appended as is instead of being wrapped again.
        appendProperty(sb, null, joinOnSuccess());
        appendProperty(sb, null, joinOnFail());
        return sb.append(GeneralUtil.LINE_SEPARATOR).append(GeneralUtil.closingTag(kind)).toString();
    }

    private static void appendProperty(StringBuilder sb, String tag, String value) {
        if (GeneralUtil.isBlank(value)) return;
        // Blank values are skipped entirely, so parseSteps will later read them back as absent.
        sb.append(GeneralUtil.LINE_SEPARATOR).append(' ').append(tag == null ? value : GeneralUtil.wrapTag(tag, value));
    }

    public String getKind() {
        return kind;
    }

    public String getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(String runCondition) {
        this.runCondition = runCondition;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    /**
     * Returns the sub-steps rebuilt as block text rather than the list itself; each call formats
     * them afresh.
     */
    public String joinOnSuccess() {
        return describeAll(onSuccessActions);
    }

    public void setOnSuccessActions(ArrayList<FormAction> onSuccessActions) {
        this.onSuccessActions = onSuccessActions;
    }

    public String joinOnFail() {
        return describeAll(onFailActions);
    }

    public void setOnFailActions(ArrayList<FormAction> onFailActions) {
        this.onFailActions = onFailActions;
    }
}

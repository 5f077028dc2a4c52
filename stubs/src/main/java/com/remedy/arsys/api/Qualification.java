/*
 * Stand-in, part of the in-process AR System server stand-in: translates an AR qualification,
 * as the project writes it, into an SQL condition over a form's table with every value as a JDBC
 * parameter.
 *
 * Language: a field by id or name in single quotes ('179', 'instanceId'); "values" with doubled
 * quotes; bare numbers; $NULL$ (also $\NULL$) and $USER$ (also $\USER$, the acting user);
 * = != < <= > >= LIKE (% and _); AND OR NOT in any case, with or without spaces; parentheses.
 * Values are compared by the field's type: a selection by label or index, a date as epoch
 * seconds or text in the caller's date format, numbers as numbers. "= $NULL$" means "is empty"
 * (an empty value is stored as NULL, so "" means the same). As on the AR server, an empty field
 * is unequal to every value, so NOT and != also match empty fields. A literal compared with a
 * literal is decided here.
 */
package com.remedy.arsys.api;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

final class Qualification {
    /** The SQL condition and its parameters in order. */
    final String sql;
    final List<Object> params;

    private final FormDefs.Form form;
    private final String user;
    private final DateFormat dateFormat;
    private final String text;
    private final List<String[]> tokens = new ArrayList<String[]>();
    private int next;
    private final List<Object> collected = new ArrayList<Object>();

    private Qualification(FormDefs.Form form, String text, String user, DateFormat dateFormat) throws ARException {
        this.form = form;
        this.text = text;
        this.user = user;
        this.dateFormat = dateFormat;
        if (text == null || text.trim().length() == 0) {
            sql = "TRUE";
        } else {
            tokenize();
            String s = or();
            if (next < tokens.size()) {
                throw error("unexpected " + tokens.get(next)[1]);
            }
            sql = s;
        }
        params = collected;
    }

    static Qualification translate(FormDefs.Form form, String text, String user, DateFormat dateFormat) throws ARException {
        return new Qualification(form, text, user, dateFormat);
    }

    private ARException error(String what) {
        return new ARException(ArServer.ERR_QUALIFICATION, "Invalid qualification: " + what, text);
    }

    // ---- tokens: {kind, text}; kinds: F field, S string, N number, K $keyword$, O operator, W word, ( )

    private void tokenize() throws ARException {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                if (end < 0) {
                    throw error("unclosed field name");
                }
                tokens.add(new String[] {"F", text.substring(i + 1, end)});
                i = end + 1;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw error("unclosed value");
                    }
                    if (text.charAt(i) == '"') {
                        if (i + 1 < n && text.charAt(i + 1) == '"') {
                            s.append('"');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    s.append(text.charAt(i++));
                }
                tokens.add(new String[] {"S", s.toString()});
            } else if (c == '$') {
                int end = text.indexOf('$', i + 1);
                if (end < 0) {
                    throw error("unclosed keyword");
                }
                String k = text.substring(i + 1, end).replace("\\", "").toUpperCase();
                if (!k.equals("NULL") && !k.equals("USER")) {
                    throw error("unknown keyword $" + k + "$");
                }
                tokens.add(new String[] {"K", k});
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int start = i++;
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new String[] {"N", text.substring(start, i)});
            } else if (c == '(' || c == ')') {
                tokens.add(new String[] {String.valueOf(c), String.valueOf(c)});
                i++;
            } else if (c == '=') {
                tokens.add(new String[] {"O", "="});
                i++;
            } else if (c == '!' || c == '<' || c == '>') {
                boolean eq = i + 1 < n && text.charAt(i + 1) == '=';
                if (c == '!' && !eq) {
                    throw error("unexpected !");
                }
                tokens.add(new String[] {"O", eq ? c + "=" : String.valueOf(c)});
                i += eq ? 2 : 1;
            } else if (Character.isLetter(c)) {
                int start = i;
                while (i < n && Character.isLetter(text.charAt(i))) {
                    i++;
                }
                String w = text.substring(start, i).toUpperCase();
                if (w.equals("LIKE")) {
                    tokens.add(new String[] {"O", w});
                } else if (w.equals("AND") || w.equals("OR") || w.equals("NOT")) {
                    tokens.add(new String[] {"W", w});
                } else {
                    throw error("unexpected " + text.substring(start, i));
                }
            } else {
                throw error("unexpected " + c);
            }
        }
    }

    private boolean at(String kind, String value) {
        return next < tokens.size() && tokens.get(next)[0].equals(kind)
                && (value == null || tokens.get(next)[1].equals(value));
    }

    private String[] take() throws ARException {
        if (next >= tokens.size()) {
            throw error("incomplete");
        }
        return tokens.get(next++);
    }

    // ---- grammar: or := and (OR and)*; and := not (AND not)*; not := NOT not | ( or ) | comparison

    private String or() throws ARException {
        String s = and();
        while (at("W", "OR")) {
            next++;
            s = "(" + s + " OR " + and() + ")";
        }
        return s;
    }

    private String and() throws ARException {
        String s = not();
        while (at("W", "AND")) {
            next++;
            s = "(" + s + " AND " + not() + ")";
        }
        return s;
    }

    private String not() throws ARException {
        if (at("W", "NOT")) {
            next++;
            return "(NOT " + not() + ")";
        }
        if (at("(", null)) {
            next++;
            String s = or();
            if (!at(")", null)) {
                throw error("missing )");
            }
            next++;
            return s;
        }
        Object left = operand();
        String[] op = take();
        if (!op[0].equals("O")) {
            throw error("expected an operator, found " + op[1]);
        }
        return compare(left, op[1], operand());
    }

    /** A FormDefs.Field, or a literal: null, a String, or a BigDecimal (bare number). */
    private Object operand() throws ARException {
        String[] t = take();
        switch (t[0]) {
            case "F":
                return form.field(t[1]);
            case "S":
                return t[1].length() == 0 ? null : t[1];
            case "N":
                return new BigDecimal(t[1]);
            case "K":
                return t[1].equals("NULL") ? null : user;
            default:
                throw error("expected a field or value, found " + t[1]);
        }
    }

    private String compare(Object left, String op, Object right) throws ARException {
        if (!(left instanceof FormDefs.Field) && right instanceof FormDefs.Field) {
            return compare(right, flip(op), left);
        }
        if (!(left instanceof FormDefs.Field)) {
            return literals(left, op, right) ? "TRUE" : "FALSE";
        }
        FormDefs.Field field = (FormDefs.Field) left;
        String column = field.column();
        if (right instanceof FormDefs.Field) {
            String other = ((FormDefs.Field) right).column();
            String equal = "(COALESCE(" + column + " = " + other + ", FALSE) OR (" + column + " IS NULL AND " + other + " IS NULL))";
            if (op.equals("=")) {
                return equal;
            }
            if (op.equals("!=")) {
                return "(NOT " + equal + ")";
            }
            return "COALESCE(" + column + " " + op + " " + other + ", FALSE)";
        }
        if (right == null) {
            return op.equals("=") ? "(" + column + " IS NULL)" : op.equals("!=") ? "(" + column + " IS NOT NULL)" : "FALSE";
        }
        if (op.equals("LIKE")) {
            if (!field.type.equals("character") && !field.type.equals("attachment")) {
                throw error("LIKE on a field that is not character: " + field.id);
            }
            collected.add(literalText(right));
            return "COALESCE(" + column + " LIKE ? ESCAPE '', FALSE)";
        }
        Object value = field.type.equals("attachment") ? literalText(right) : field.toQueryValue(literalText(right), dateFormat);
        collected.add(value);
        if (op.equals("!=")) {
            return "(NOT COALESCE(" + column + " = ?, FALSE))";
        }
        return "COALESCE(" + column + " " + op + " ?, FALSE)";
    }

    private static String literalText(Object literal) {
        return literal instanceof BigDecimal ? ((BigDecimal) literal).toPlainString() : literal.toString();
    }

    private String flip(String op) throws ARException {
        switch (op) {
            case "<": return ">";
            case "<=": return ">=";
            case ">": return "<";
            case ">=": return "<=";
            case "LIKE": throw error("LIKE needs the field on its left");
            default: return op;
        }
    }

    /** A literal compared with a literal: numbers as numbers, otherwise as text. */
    private static boolean literals(Object a, String op, Object b) {
        if (a == null || b == null) {
            boolean same = a == null && b == null;
            return op.equals("=") ? same : op.equals("!=") && !same;
        }
        String sa = literalText(a);
        String sb = literalText(b);
        if (op.equals("LIKE")) {
            return sa.matches(likeRegex(sb));
        }
        int c;
        try {
            c = new BigDecimal(sa.trim()).compareTo(new BigDecimal(sb.trim()));
        } catch (NumberFormatException e) {
            c = sa.compareTo(sb);
        }
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }

    private static String likeRegex(String pattern) {
        StringBuilder r = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                r.append(".*");
            } else if (ch == '_') {
                r.append('.');
            } else {
                r.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return "(?s)" + r;
    }
}

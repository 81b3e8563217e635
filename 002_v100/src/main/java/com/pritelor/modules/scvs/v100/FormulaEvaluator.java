/*
 * Evaluates one Excel-style formula to a double by recursive descent with a single lookahead
 * token. advance and the grammar methods share position and token. Each level consumes what it
 * recognizes and leaves the next token for its caller. Precedence runs from one optional
 * comparison, through + and -, then * and /, then unary signs, down to numbers, parentheses,
 * references and function calls. Values for references come from the caller's FormulaContext.
 */
package com.pritelor.modules.scvs.v100;

import java.util.Locale;

/**
 * Evaluador aritmético seguro para fórmulas de Excel.
 * Interpreta referencias, rangos, números, comparaciones y funciones.
 */
final class FormulaEvaluator {

    /**
     * A blank formula, or any exception including one from the context, gives 0.0. Input after the
     * first complete expression is not checked, so "1+2 3" yields 3.
     */
    static double evaluate(String formula, FormulaContext context) {
        if (formula == null || formula.isBlank()) return 0.0;
        try {
            var parser = new FormulaParser(formula, context);
            return parser.parseExpression();
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    private static final class FormulaParser {
        final String source;
        final FormulaContext context;
        int position;
        Token token;

        FormulaParser(String source, FormulaContext context) {
            this.source = source.trim();
            this.context = context;
            // Loads the first token, because every parse method expects token to be filled
            // already.
            advance();
        }

        double parseExpression() {
            // Infinity and NaN collapse to 0.0 only at this top level.
            return finiteOrZero(comparison());
        }

        double comparison() {
            var left = additive();
            // Only one comparison is applied per level, so 1<2<3 returns 1 and leaves the rest
            // unread. A result is 1 or 0.
            if (token.type == TokenType.GT || token.type == TokenType.LT || token.type == TokenType.GE
                    || token.type == TokenType.LE || token.type == TokenType.EQ || token.type == TokenType.NE) {
                var op = token.type;
                advance();
                var right = additive();
                left = switch (op) {
                    case GT -> left > right ? 1 : 0;
                    case LT -> left < right ? 1 : 0;
                    case GE -> left >= right ? 1 : 0;
                    case LE -> left <= right ? 1 : 0;
                    // Equality allows a tolerance of 1e-9, so 0.1+0.2=0.3 gives 1.
                    case EQ -> Math.abs(left - right) < 0.000000001 ? 1 : 0;
                    case NE -> Math.abs(left - right) >= 0.000000001 ? 1 : 0;
                    default -> 0.0;
                };
            }
            return left;
        }
        double additive() {
            double value = multiplicative();
            // The loop is left-associative, so 10-3-2 gives 5.
            while (token.type == TokenType.PLUS || token.type == TokenType.MINUS) {
                var op = token.type;
                advance();
                double right = multiplicative();
                value = op == TokenType.PLUS ? value + right : value - right;
            }
            return value;
        }

        double multiplicative() {
            double value = unary();
            while (token.type == TokenType.MUL || token.type == TokenType.DIV) {
                var op = token.type;
                advance();
                double right = unary();
                // A divisor within 1e-12 of zero gives 0.0 instead of an infinity, so 5/0 yields
                // 0.
                value = op == TokenType.MUL ? value * right : Math.abs(right) < 0.000000000001 ? 0.0 : value / right;
            }
            return value;
        }

        double unary() {
            if (token.type == TokenType.PLUS) {
                advance();
                return unary();
            }
            if (token.type == TokenType.MINUS) {
                advance();
                // The recursion allows stacked signs, so --4 is 4. The sign binds before
                // multiplication, so -2*3 is (-2)*3.
                return -unary();
            }
            return primary();
        }

        double primary() {
            if (token.type == TokenType.NUM) {
                double number = token.number;
                advance();
                return number;
            }
            if (token.type == TokenType.LP) {
                advance();
                // The contents restart at comparison, so (A1>0)*5 feeds a 1 or 0 into the
                // arithmetic.
                double value = comparison();
                expect(TokenType.RP);
                return value;
            }
            if (token.type == TokenType.ID) {
                String name = token.text;
                advance();
                // An identifier followed by '(' is a function. Otherwise it is an uppercased
                // reference resolved by the context.
                if (token.type == TokenType.LP) return function(name);
                return context.cellValue(name);
            }
            // Any other token, such as a stray ')' or ',', is consumed and counts as 0.0.
            advance();
            return 0.0;
        }

        double function(String name) {
            expect(TokenType.LP);
            String fn = name.toUpperCase(Locale.ROOT);
            if (fn.equals("IF")) {
                double condition = comparison();
                expect(TokenType.COMMA);
                double yes = comparison();
                expect(TokenType.COMMA);
                double no = comparison();
                expect(TokenType.RP);
                // Both branches are parsed, and any references in them are resolved, whatever the
                // condition is. Any non-zero condition selects yes.
                return condition != 0.0 ? yes : no;
            }
            if (fn.equals("ROUND")) {
                double value = comparison();
                expect(TokenType.COMMA);
                double digits = comparison();
                expect(TokenType.RP);
                // The digit count is truncated to an int and the value is rounded with Math.round.
                // ROUND(1.236,2) gives 124/100 = 1.24, and ROUND(-2.5,0) gives -2.
                double factor = Math.pow(10, (int) digits);
                return Math.round(value * factor) / factor;
            }
            // Each argument is a range A:B whose endpoints go to rangeSum, or any other
            // expression. A range missing its end, as in A1:, is summed as A1:A1.
            if (fn.equals("SUM")) {
                double sum = 0;
                boolean repeat = true;
                while (repeat) {
                    if (token.type == TokenType.ID) {
                        String first = token.text;
                        int afterFirst = position;
                        Token firstToken = token;
                        advance();
                        if (token.type == TokenType.COLON) {
                            advance();
                            String last = token.type == TokenType.ID ? token.text : first;
                            if (token.type == TokenType.ID) advance();
                            sum += context.rangeSum(first, last);
                        } else {
                            // Not a range: the argument is parsed again from its first token as a
                            // whole expression, so A1*2 or ROUND(A1,0) is summed in full.
                            position = afterFirst;
                            token = firstToken;
                            sum += comparison();
                        }
                    } else {
                        sum += comparison();
                    }
                    if (token.type == TokenType.COMMA) advance();
                    else repeat = false;
                }
                expect(TokenType.RP);
                return sum;
            }
            // Otras funciones: se toma el primer argumento y se consumen los demás.
            double value = token.type == TokenType.RP ? 0.0 : comparison();
            while (token.type == TokenType.COMMA) {
                advance();
                comparison();
            }
            expect(TokenType.RP);
            return value;
        }

        /**
         * A missing token is skipped without an error, so (1+2 still yields 3.
         */
        void expect(TokenType type) {
            if (token.type == type) advance();
        }

        /**
         * Reads one token starting at position. Runs of digits and dots become NUM. A letter or
         * underscore starts an ID, which is uppercased. Single characters map to operators, and
         * the next character is checked for >=, <= and <>.
         */
        void advance() {
            while (position < source.length() && Character.isWhitespace(source.charAt(position))) position++;
            if (position >= source.length()) {
                token = new Token(TokenType.END, "", 0);
                return;
            }
            char ch = source.charAt(position);
            if (Character.isDigit(ch) || ch == '.') {
                int start = position++;
                while (position < source.length() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) position++;
                String text = source.substring(start, position);
                double value;
                // A malformed run such as 1.2.3 becomes 0.0.
                try { value = Double.parseDouble(text); } catch (Exception ignored) { value = 0.0; }
                token = new Token(TokenType.NUM, text, value);
                return;
            }
            if (Character.isLetter(ch) || ch == '_') {
                int start = position++;
                while (position < source.length() && (Character.isLetterOrDigit(source.charAt(position)) || source.charAt(position) == '_')) position++;
                token = new Token(TokenType.ID, source.substring(start, position).toUpperCase(Locale.ROOT), 0);
                return;
            }
            position++;
            switch (ch) {
                case '+' -> token = new Token(TokenType.PLUS, "+", 0);
                case '-' -> token = new Token(TokenType.MINUS, "-", 0);
                case '*' -> token = new Token(TokenType.MUL, "*", 0);
                case '/' -> token = new Token(TokenType.DIV, "/", 0);
                case '(' -> token = new Token(TokenType.LP, "(", 0);
                case ')' -> token = new Token(TokenType.RP, ")", 0);
                case ',' -> token = new Token(TokenType.COMMA, ",", 0);
                case ':' -> token = new Token(TokenType.COLON, ":", 0);
                case '>' -> {
                    if (position < source.length() && source.charAt(position) == '=') { position++; token = new Token(TokenType.GE, ">=", 0); }
                    else token = new Token(TokenType.GT, ">", 0);
                }
                case '<' -> {
                    if (position < source.length() && source.charAt(position) == '=') { position++; token = new Token(TokenType.LE, "<=", 0); }
                    else if (position < source.length() && source.charAt(position) == '>') { position++; token = new Token(TokenType.NE, "<>", 0); }
                    else token = new Token(TokenType.LT, "<", 0);
                }
                case '=' -> token = new Token(TokenType.EQ, "=", 0);
                // An unrecognized character such as '$' becomes END, which stops every operator
                // loop at that point.
                default -> token = new Token(TokenType.END, "", 0);
            }
        }

        double finiteOrZero(double value) {
            return Double.isFinite(value) ? value : 0.0;
        }
    }

    /**
     * Resolves values for the parser. References arrive uppercased, so a1 is requested as A1.
     */
    interface FormulaContext {
        double cellValue(String reference);
        double rangeSum(String start, String end);
    }

    /**
     * number is set only for NUM tokens. text holds the source text, uppercased for identifiers.
     */
    private record Token(TokenType type, String text, double number) {}

    private enum TokenType {NUM, ID, PLUS, MINUS, MUL, DIV, LP, RP, COMMA, COLON, GT, LT, GE, LE, EQ, NE, END}
}

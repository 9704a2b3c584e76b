/*
 * Wraps one process-wide BeanShell interpreter, created on the first getInstance call. Both
 * getInstance and eval are synchronized, so expressions from different threads run one at a time
 * against the same interpreter state.
 */
package com.pelsavik.android;

import bsh.EvalError;

/**
 * One shared BeanShell interpreter. eval returns BeanShell's result as it is.
 */
public class Interpreter {
    private static Interpreter instance;

    private final bsh.Interpreter interpreter = new bsh.Interpreter();

    private Interpreter() {
    }

    public static synchronized Interpreter getInstance() {
        if (instance == null)
            instance = new Interpreter();
        return instance;
    }

    public synchronized Object eval(final String expression) throws EvalError {
        return interpreter.eval(expression);
    }
}

/*
 * Lets callers ask any command whether it ended in error and whether it is busy.
 */
package it.sellevan.app.instruments.commands;

public interface ICommand {

    boolean inError();
    boolean isBusy();
}

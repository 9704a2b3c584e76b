/*
 * Extends Callback with a type parameter named ICommand and adds no members of its own.
 */
package it.sellevan.app.instruments.commands;

import com.pelsavik.android.Callback;

public interface ICommandCallback<ICommand> extends Callback<ICommand> {
}

/*
 * Contract for an undoable edit: execute applies it and undo reverses it.
 */
package com.gartalin.peacock.photo.doodle;

public interface Command {
    public void execute();

    public void undo();
}

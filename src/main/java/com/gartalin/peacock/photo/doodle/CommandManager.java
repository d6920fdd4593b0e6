/*
 * Contract for storing commands and stepping undo and redo through them.
 */
package com.gartalin.peacock.photo.doodle;

public interface CommandManager {
    public void storeCommand(Command command);

    public void undo();

    public void redo();

    public void clearAllCommand();
}

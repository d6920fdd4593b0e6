/*
 * Keeps two stacks of commands: undo pops the latest command, reverses it and moves it to the redo
 * stack, and redo executes it again and moves it back. storeCommand starts a new branch, so
 * anything undone before it can no longer be redone.
 */
package com.gartalin.peacock.photo.doodle;

import java.util.Stack;

/**
 * Undo and redo stacks. storeCommand only records a command, which the caller has executed or is
 * about to execute; a new command empties the redo stack.
 */
public class CommandHistoryManager implements CommandManager {
    private Stack<Command> mUndoStack = new Stack<Command>();
    private Stack<Command> mRedoStack = new Stack<Command>();

    @Override
    public void storeCommand(Command command) {
        mUndoStack.push(command);
        mRedoStack.clear();
    }

    @Override
    public void undo() {
        // An empty stack makes undo do nothing instead of throwing EmptyStackException, and redo
        // behaves the same way.
        if (!mUndoStack.isEmpty()) {
            Command command = mUndoStack.pop();
            command.undo();
            mRedoStack.push(command);
        }
    }

    @Override
    public void redo() {
        if (!mRedoStack.isEmpty()) {
            Command command = mRedoStack.pop();
            command.execute();
            mUndoStack.push(command);
        }
    }

    @Override
    public void clearAllCommand() {
        mUndoStack.clear();
        mRedoStack.clear();
    }

    public boolean undoNull() {
        return mUndoStack.isEmpty();
    }

    public boolean redoNull() {
        return mRedoStack.isEmpty();
    }
}

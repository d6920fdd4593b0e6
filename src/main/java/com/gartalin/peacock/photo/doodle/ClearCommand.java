/*
 * Clears the ObjectManager's drawing as one undoable step by swapping the manager's object list
 * with a list this command holds.
 */
package com.gartalin.peacock.photo.doodle;

import java.util.Vector;

public class ClearCommand implements Command {
    public static final String TAG = "ClearCommand";
    private ObjectManager mObjectManager;
    /**
     * Starts empty; after execute it holds the objects that were cleared.
     */
    private Vector<DoodleObject> mObjectList;

    public ClearCommand(ObjectManager objectManager) {
        mObjectManager = objectManager;
        mObjectList = new Vector<DoodleObject>();
    }

    @Override
    public void execute() {
        // Execute and undo perform the same swap, so calls must alternate. After execute the
        // manager holds the empty list and this command keeps the old objects; undo swaps them
        // back.
        Vector<DoodleObject> tmp = mObjectList;
        mObjectList = mObjectManager.mObjectList;
        mObjectManager.mObjectList = tmp;
    }

    @Override
    public void undo() {
        Vector<DoodleObject> tmp = mObjectList;
        mObjectList = mObjectManager.mObjectList;
        mObjectManager.mObjectList = tmp;
    }
}

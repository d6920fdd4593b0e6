/*
 * Undoable removal of one object that puts it back at the same index on undo.
 */
package com.gartalin.peacock.photo.doodle;

public class RemoveCommand implements Command {
    public static final String TAG = "RemoveCommand";
    private DoodleObject mObject;
    private ObjectManager mObjectManager;
    private int mLocation;

    public RemoveCommand(ObjectManager objectManager, DoodleObject object) {
        mObjectManager = objectManager;
        mObject = object;
    }

    @Override
    public void execute() {
        // The index is read before removal. The object must be in the list at this point, because
        // undo reinserts at the saved index and an index of -1 would throw. Undo restores the
        // right slot only if the list has not changed in between.
        mLocation = mObjectManager.mObjectList.indexOf(mObject);
        mObjectManager.mObjectList.remove(mObject);
    }

    @Override
    public void undo() {
        mObjectManager.mObjectList.insertElementAt(mObject, mLocation);
    }
}

/*
 * Adds a doodle object to the manager's list as an undoable step: the object's geometry is
 * captured at construction and restored on each execute, while undo removes it again.
 */
package com.gartalin.peacock.photo.doodle;

public class AddCommand implements Command 
{
    public static final String TAG = "AddCommand";
    private ObjectManager mObjectManager;
    private DoodleObject mObject;
    private DoodleData mData;

    public AddCommand(ObjectManager mgr, DoodleObject obj)
    {
        mObjectManager = mgr;
        mObject = obj;
        mData = mObject.storeData();
    }

    @Override
    public void execute()
    {
        mObject.setData(mData);
        mObjectManager.mObjectList.add(mObject);
    }

    @Override
    public void undo()
    {
        mObjectManager.mObjectList.remove(mObject);
    }
}

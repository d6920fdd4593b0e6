/*
 * Records a geometry change for undo by holding a snapshot and exchanging it with the object's
 * current state; execute and undo both swap, so each call toggles between the before and after
 * states.
 */
package com.gartalin.peacock.photo.doodle;

public class ChangeCommand implements Command 
{
    public static final String TAG = "ChangeCommand";
    private DoodleObject mObject;
    private DoodleData mData;

    public ChangeCommand(DoodleObject obj)
    {
        mObject = obj;
        mData = mObject.storeData();
    }

    public void update(DoodleObject obj)
    {
        mObject = null;
        mData = null;
        mObject = obj;
        mData = mObject.storeData();
    }

    @Override
    public void execute()
    {
        mObject.switchData(mData);
    }

    @Override
    public void undo()
    {
        mObject.switchData(mData);
    }
}

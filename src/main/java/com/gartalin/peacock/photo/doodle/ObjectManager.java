/*
 * Holds the ordered list of doodle objects and passes the view-size lifecycle on to each of them.
 * Only the list is serialized; the current and previous selections are transient and come back
 * null. ClearCommand and RemoveCommand edit or replace mObjectList directly. Code should therefore
 * not keep its own reference to the list across commands.
 */
package com.gartalin.peacock.photo.doodle;

import java.io.Serializable;
import java.util.Vector;

public class ObjectManager implements Serializable {
    public final static String TAG = "ObjectManager";
    private static final long serialVersionUID = 1;
    public Vector<DoodleObject> mObjectList;
    public transient DoodleObject mCurObject;
    public transient DoodleObject mPrevObject;

    public ObjectManager() {
        mObjectList = new Vector<DoodleObject>();
        mCurObject = null;

        mPrevObject = null;
    }

    /**
     * Null is ignored here and in remove, so these two methods never add a null entry. remove
     * drops only the first matching entry.
     */
    public void add(DoodleObject object) {
        if (object != null) {
            mObjectList.add(object);
        }
    }

    public void remove(DoodleObject object) {
        if (object != null) {
            mObjectList.remove(object);
        }
    }

    /**
     * Visits objects in list order. Call it after the view has its size, because each object
     * scales its relative geometry by that size.
     */
    public void initSupply(DoodleView doodleView) {
        if (!mObjectList.isEmpty()) {
            int count = mObjectList.size();
            for (int i = 0; i < count; i++) {
                DoodleObject object = mObjectList.get(i);
                object.initSupply(doodleView);
            }
        }
    }

    public void finalizeSupply(DoodleView doodleView) {
        if (!mObjectList.isEmpty()) {
            int count = mObjectList.size();
            for (int i = 0; i < count; i++) {
                DoodleObject object = mObjectList.get(i);
                object.finalizeSupply(doodleView);
            }
        }
    }
}

/*
 * Divides the shared gallery file list into track-bar slots for the active sort type and draws the
 * matching track: 74 month cells for date, 28 letter cells for name or folder, 15 colour cells.
 * buildSortStamp records, for each slot, the index of the file where that slot begins.
 * onTrackBarSelect uses those stamps to jump the grid to a file. onSmoothScroll counts fast
 * selection changes during grid scrolling and calls the bar's touch() once a burst is long enough.
 * reset must run after the list or its sort type changes, so that the stamps and the bar's slot
 * count match the list.
 */
package com.gartalin.peacock.photo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.gartalin.peacock.util.ColorBaseSlot;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.SmoothGrid;

import java.util.Arrays;
import java.util.Date;

public class SortTrackBarHelper implements SmoothGrid.OnScrollListener,
        SortTrackBar.TouchSupplier {
    public static final String TAG = "SortTrackBarHelper";
    
    public static final int SORT_DATE_COUNT = 74;
    public static final int SORT_DIR_COUNT = 28;
    public static final int SORT_NAME_COUNT = 28;
    public static final int SORT_COLOR_COUNT = 15;
    public static final int CHAR_COUNT = 26;

    public static final String[] sCharLableUp = new String[] { ".12", "A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
        "W", "X", "Y", "Z", "Other" };

    private Context mContext;
    private SortTrackBar mTrackBar;
    private SmoothGrid mGrid;
    /**
     * The list is the static one that SysManager holds, so changes made there (sorting, reloading)
     * are seen here without any new reference.
     */
    private DbFileArray mFileList = SysManager.getFileList();

    private Bitmap mBgBmp;
    private Bitmap mCursorBmp;

    private long[] mDateTable;
    private char[] mCharTable;
    /**
     * One entry per slot of the active sort type: the index of the file where that slot begins,
     * filled by buildSortStamp and null when the list is empty.
     */
    private int[] mSortStamp;

    private long mLastScrollTick = 0;
    private int mLastScrollSelected = 0;
    private int mLastAcceptCount = 0;
    
    private Rect mRcTmp = new Rect();

    public SortTrackBarHelper(Context context, SortTrackBar trackbar, SmoothGrid grid) {
        assert (context != null && trackbar != null && grid != null);
        this.mContext = context;
        this.mTrackBar = trackbar;
        this.mGrid = grid;
        this.mBgBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.track_gb);
        this.mCursorBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_cursor);
        // The helper registers itself as the grid's scroll listener, so scrolling feeds
        // onSmoothScroll from construction on.
        mGrid.setOnScrollListener(this);
    }

    public void reset() {
        buildSortStamp();
        if (mSortStamp != null) {
            // The slot count follows the sort type: 74 for date, 28 for folder or name, 15 for
            // colour, and 0 when no stamps were built.
            mTrackBar.setCount(mSortStamp.length);
        } else {
            mTrackBar.setCount(0);
        }
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint) {
        canvas.drawBitmap(mBgBmp, 0, 0, paint);
    }
    
    @Override
    public void drawCursor(Canvas canvas, Paint paint, Rect rect) {
        // Colour cells are narrower, so the cursor bitmap is centred in them, while the other sort
        // types draw it at the cell's left edge.
        switch (mFileList.getSortType()) {
        case BY_DATE:
        case BY_NAME:
        case BY_DIR:
            canvas.drawBitmap(mCursorBmp, rect.left, rect.top, paint);
            break;
        case BY_COLOR: {
                int offset = (rect.width() - mCursorBmp.getWidth()) / 2;
                canvas.drawBitmap(mCursorBmp, rect.left + offset, rect.top, paint);
            }
            break;
        }
    }

    @Override
    public void drawTrack(Canvas canvas, Paint paint, Rect rect) {
        switch (mFileList.getSortType()) {
        case BY_DATE:
            int lable = 0;
            int lum;
            final int TEXT_SIZE = 16;

            mRcTmp.set(rect);
            // Integer division gives each of the 74 cells the same width, so any remainder pixels
            // stay blank at the right end of the track.
            mRcTmp.right = mRcTmp.left + mRcTmp.width() / SORT_DATE_COUNT;
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < SORT_DATE_COUNT; i++) {
                // For i = 1 the index is 0, giving "2006", and for i = 13 it is 1, giving "2007".
                // At i = 0, (i - 1) % 12 is -1 in Java, so the first cell gets no label.
                lable = (i - 1) / 12;
                // The first and last cells are the open-ended edge slots, so they get no outline.
                // Each inner cell gets a grey outline whose shade steps from 0 to 110 through the
                // twelve months of its year.
                if (i != 0 && i != SORT_DATE_COUNT - 1) {
                    final int offset = 0;
                    lum = (i - 1) % 12;
                    paint.setColor(Color.rgb(lum * 10 + offset, lum * 10 + offset, lum * 10 + offset));

                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(mRcTmp, paint);
                }

                // The year label goes on every January cell: i = 1, 13, …, 73. The last cell, 73,
                // shows "2012".
                if ((i - 1) % 12 == 0) {
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(TEXT_SIZE);
                    canvas.drawText("" + (lable + 2006), mRcTmp.left + 2, mRcTmp.top
                            + (mRcTmp.height() + TEXT_SIZE) / 2, paint);
                }
                mRcTmp.offset(mRcTmp.width(), 0);
            }
            break;
        case BY_DIR:
        // SORT_DIR_COUNT and SORT_NAME_COUNT are equal, so one branch can draw both with the 28
        // labels of sCharLableUp, alternating white and grey.
        case BY_NAME:
            mRcTmp.set(rect);
            mRcTmp.right = mRcTmp.left + mRcTmp.width() / SORT_NAME_COUNT;

            final int w = mRcTmp.width();
            paint.setTextAlign(Paint.Align.CENTER);
            int TEXT_SIZE2 = 14;
            for (int i = 0; i < SORT_NAME_COUNT; i++) {
                if (i % 2 == 0) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(Color.rgb(128, 128, 128));
                }
                paint.setTextSize(TEXT_SIZE2);
                canvas.drawText(sCharLableUp[i], mRcTmp.left + mRcTmp.width() / 2, mRcTmp.top
                        + (mRcTmp.height() + TEXT_SIZE2) / 2, paint);
                mRcTmp.offset(w, 0);
            }

            break;
        case BY_COLOR:
            mRcTmp.set(rect);
            mRcTmp.right = mRcTmp.left + mRcTmp.width() / SORT_COLOR_COUNT;

            for (int i = 0; i < SORT_COLOR_COUNT; i++) {
                // Each of the 15 cells is filled with the colour of its slot, so a cell's position
                // matches the majorIndex that findFirstMatchColor compares against.
                paint.setColor(ColorBaseSlot.getCBColor(i));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(mRcTmp, paint);
                mRcTmp.offset(mRcTmp.width(), 0);
            }
            break;
        }
    }

    /**
     * Fills 74 boundaries as seconds since the epoch: slot 0 is 31 Dec 2005, slots 1 to 72 are the
     * first day of each month from Jan 2006 to Dec 2011, and slot 73 is 31 Dec 2011. The
     * deprecated Date setters work in the local time zone. Each new Date keeps the current time of
     * day, so the boundaries are not at midnight.
     */
    public void buildDateTable() {
        Date date = new Date();

        mDateTable = new long[SORT_DATE_COUNT];

        int count = 1;
        date.setYear(2005 - 1900);
        date.setMonth(12 - 1);
        date.setDate(31);
        mDateTable[0] = (date.getTime() / 1000);

        for (int i = 2006; i < 2012; i++) {
            for (int j = 1; j <= 12; j++) {
                date.setYear(i - 1900);
                date.setMonth(j - 1);
                date.setDate(1);

                mDateTable[count++] = (date.getTime() / 1000);
            }
        }
        date.setYear(2011 - 1900);
        date.setMonth(12 - 1);
        date.setDate(31);
        mDateTable[SORT_DATE_COUNT - 1] = (date.getTime() / 1000);

        if (mDateTable != null) {
            for (int i = 0; i < mDateTable.length; i++) {
                date.setTime(mDateTable[i] * 1000);
            }
        }
    }

    public void buildCharTable() {
        // Slot 0 holds '@', slots 1 to 26 hold 'A' to 'Z', and slot 27 holds '[', the character
        // just after 'Z'. Upper-cased initials are compared against these with >=.
        mCharTable = new char[SORT_NAME_COUNT];
        mCharTable[0] = 64; // '@' non-Chars
        // A 65
        // B 66
        // C 67
        // D 68
        // Z 90
        for (int i = 1; i <= CHAR_COUNT; i++) {
            mCharTable[i] = (char) ('A' + i - 1);
        }
        // '@', '[' 0x5b, '\' 0x5c, ']' 0x5d, '^' 0x5e,
        // '_'
        mCharTable[SORT_NAME_COUNT - 1] = '['; 
    }

    // return the lower bound
    public int findFirstMatchDate(int from, int toSlot) {
        if (null == mDateTable) {
            buildDateTable();
        }

        int count = mFileList.getCount();
        // Tries the target slot first and falls back to lower slots. With from = 5 and toSlot = 3,
        // it returns the first index from 5 on whose captime is at least mDateTable[3]. If no file
        // from 5 on is that late, it tries mDateTable[2], and so on. It returns 0 if no slot finds
        // any file.
        for (int k = toSlot; k >= 0; k--) {
            for (int i = from; i < count; i++) {
                if (mFileList.getFileByIndex(i).captime >= mDateTable[k]) {
                    return i;
                }
            }
        }
        return 0;
    }

    // return the lower bound
    public int findFirstMatchColor(int from, int toSlot) {
        int count = mFileList.getCount();
        for (int k = toSlot; k >= 0; k--) {
            for (int i = from; i < count; i++) {
                // Unlike the date and letter searches, this needs an exact match of majorIndex to
                // the slot, not a threshold.
                if (mFileList.getFileByIndex(i).cbData.majorIndex == k) {
                    return i;
                }
            }
        }
        return 0;
    }

    // return the lower bound
    public int findFirstMatchDir(int from, int toSlot) {
        if (null == mCharTable) {
            buildCharTable();
        }

        int count = mFileList.getCount();
        String dirName;
        for (int k = toSlot; k >= 0; k--) {
            for (int i = from; i < count; i++) {
                dirName = mFileList.getDirByIndex(i).name;
                if (dirName != null && dirName.length() > 0) {
                    char c = Character.toUpperCase(dirName.charAt(0));
                    // Comparison is on the upper-cased first character. A folder starting with a
                    // digit is below '@', so it satisfies no slot, and an empty or null name is
                    // skipped.
                    if (c >= mCharTable[k]) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    // return the lower bound
    public int findFirstMatchName(int from, int toSlot) {
        if (null == mCharTable) {
            buildCharTable();
        }

        int count = mFileList.getCount();
        String fName;
        for (int k = toSlot; k >= 0; k--) {
            for (int i = from; i < count; i++) {
                // Same threshold search as for folders, but on file names. For toSlot = 2 ('B'),
                // the first file from `from` on whose initial is 'B' or later is returned.
                fName = mFileList.getFileName(i);
                if (fName != null && fName.length() > 0) {
                    char c = Character.toUpperCase(fName.charAt(0));
                    if (c >= mCharTable[k]) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    public void buildSortStamp() {
        mSortStamp = null;
        if (mFileList != null && mFileList.getCount() > 0) {
            switch (mFileList.getSortType()) {
            case BY_DATE:
                mSortStamp = new int[SORT_DATE_COUNT];
                mSortStamp[0] = 0;
                // Each slot's search starts at the previous slot's stamp, so later slots do not
                // rescan files already passed. Slot 0 is always file 0.
                for (int i = 1; i < SORT_DATE_COUNT; i++) {
                    mSortStamp[i] = findFirstMatchDate(mSortStamp[i - 1], i);
                }
                break;
            case BY_DIR:
                mSortStamp = new int[SORT_DIR_COUNT];
                mSortStamp[0] = 0;
                for (int i = 1; i < SORT_DIR_COUNT; i++) {
                    mSortStamp[i] = findFirstMatchDir(mSortStamp[i - 1], i);
                }
                break;
            case BY_NAME:
                mSortStamp = new int[SORT_NAME_COUNT];
                mSortStamp[0] = 0;
                for (int i = 1; i < SORT_NAME_COUNT; i++) {
                    mSortStamp[i] = findFirstMatchName(mSortStamp[i - 1], i);
                }
                break;
            case BY_COLOR:
                mSortStamp = new int[SORT_COLOR_COUNT];
                mSortStamp[0] = 0;
                for (int i = 1; i < SORT_COLOR_COUNT; i++) {
                    mSortStamp[i] = findFirstMatchColor(mSortStamp[i - 1], i);
                }
                break;
            }
        }
    }


    public int findMatchStamp(int index) {
        // Arrays.binarySearch returns the slot index on an exact hit and -(insertion point) - 1 on
        // a miss. Taking the absolute value turns a miss into insertion point + 1.
        int ret = Arrays.binarySearch(mSortStamp, index);
        int ret2 = Math.abs(ret);
        Log.i(TAG, "findMatchStamp:" + index + " output:" + ret2);
        return ret2;
    }
    
    @Override
    public void onTrackBarSelect(int which) {
        switch (mFileList.getSortType()) {
        case BY_DATE:
            mGrid.stopScroll();
            // Every slot, end slots included, selects its own stamp: the first file of its month.
            // mSortStamp must be non-null and which must be in range.
            if (which == 0 || which == mSortStamp.length - 1) {
                mGrid.setSelected(mSortStamp[which]);
            } else if (which > 0) {
                mGrid.setSelected(mSortStamp[which]);
            }
            mGrid.moveToSelectedPage(true);
            break;
        case BY_DIR:
        case BY_NAME:
        case BY_COLOR:
            mGrid.stopScroll();
            mGrid.setSelected(mSortStamp[which]);
            mGrid.moveToSelectedPage(true);
            break;
        }
    }

    @Override
    public void onSmoothScroll(SmoothGrid view, int selected, int total) {

        // Repeated reports of the same selection return early and do not count toward the burst.
        long tTick = mLastScrollTick;
        if (selected != mLastScrollSelected) {
            tTick = System.currentTimeMillis();
            Log.i("ViewTest", "onScroll:" + selected + "," + total + ",mLastAcceptCount:" + mLastAcceptCount);
            // A gap of more than 300 ms between selection changes starts a new burst. Changes
            // closer together keep adding to mLastAcceptCount.
            if (tTick - mLastScrollTick > 300) {
                mLastAcceptCount = 0;
            }
            mLastScrollTick = tTick;
            mLastScrollSelected = selected;
        } else {
            return;
        }
        
        mLastAcceptCount++;
        // After a reset the counter restarts at 1, so touch() fires on the 11th quick change in a
        // row and on every change after it until a gap resets the count.
        if (mLastAcceptCount > 10) {
            mTrackBar.touch();
        }
    }

}

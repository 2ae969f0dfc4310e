/*
 * Holds a menu of items split into numbered groups, and uses key codes to move a cursor within one
 * open group, open sub-groups and change item values. Items are gathered with reset and the add
 * overloads into vectors that insertItem keeps sorted by group id. build then flattens them into
 * the items array, the six-int entries table and the three-int groupTable. selectGroup opens a
 * group by setting groupBase, visibleCount and cursor. handleKey reads and edits the entry under
 * the cursor and reports changes to the listener as an event bit mask with the group, id and
 * value. The calls must come in the order reset, add, build, selectGroup, then handleKey and the
 * getters.
 */
import java.util.Vector;

public final class OptionMenu implements Paintable
{
    /**
     * Stack of group ids saved when a sub-group is opened, indexed by depth; build gives it one
     * slot per group.
     */
    private int[] parentGroups;
    /**
     * Cursor positions saved with parentGroups, so going back puts the cursor where it was.
     */
    private int[] parentCursors;
    private int depth;
    private int groupCount = 0;
    /**
     * Row index into groupTable of the open group, not the group id; getGroupKey turns it into the
     * id.
     */
    private int currentGroup = 0;
    public int cursor = 0;
    /**
     * Index of the open group's first item, in items and in six-int rows of entries.
     */
    private int groupBase = 0;
    /**
     * Item count of the open group; handleKey keeps the cursor between 0 and visibleCount - 1.
     */
    int visibleCount = 0;
    int maxGroupSize = 0;
    public Object[] items;
    private Vector itemObjects;
    /**
     * Six-int rows, one per item, kept sorted by group id so that each group's items sit together.
     */
    private Vector itemData;
    /**
     * {group id, item count} pairs, sorted by group id, with one pair per id.
     */
    private Vector groupSizes;
    private Paintable listener;
    // three ints per group: id, first entry, entry count
    private int[] groupTable;
    // six ints per item: group, id, type, value, count or limit, 0
    private int[] entries;
    
    public OptionMenu() {
        this.listener = this;
    }
    
    public OptionMenu(final Paintable listener) {
        this.listener = listener;
    }
    
    /**
     * Inserts the item after the last item whose group is not larger, so items of one group keep
     * the order they were added in and the vector stays sorted. Example: with groups 1, 1, 3 and a
     * new item of group 2, the scan stops at the second 1 and the item lands at index 2. The
     * group's pair is then counted up. If there is no pair for the group, a new pair with count 1
     * is inserted before the first larger id, or appended.
     */
    private void insertItem(final Object item, final int group, final int id, final int type, final int value, final int limit) {
        for (int i = this.itemData.size(); i > 0; --i) {
            if (((int[])this.itemData.elementAt(i - 1))[0] <= group) {
                this.itemObjects.insertElementAt(item, i);
                this.itemData.insertElementAt(new int[] { group, id, type, value, limit, 0 }, i);
                for (int j = 0; j < this.groupSizes.size(); ++j) {
                    if (((int[])this.groupSizes.elementAt(j))[0] == group) {
                        ++((int[])this.groupSizes.elementAt(j))[1];
                        return;
                    }
                    if (((int[])this.groupSizes.elementAt(j))[0] > group) {
                        this.groupSizes.insertElementAt(new int[] { group, 1 }, j);
                        return;
                    }
                }
                this.groupSizes.addElement(new int[] { group, 1 });
                return;
            }
        }
        // Nothing added has a group id this small, so the item and its group go first.
        this.itemObjects.insertElementAt(item, 0);
        this.itemData.insertElementAt(new int[] { group, id, type, value, limit, 0 }, 0);
        this.groupSizes.insertElementAt(new int[] { group, 1 }, 0);
    }
    
    /**
     * Must run before the first add, since the three vectors start as null. The built arrays stay
     * as they are until build runs again.
     */
    public final void reset() {
        this.itemObjects = new Vector();
        this.itemData = new Vector();
        this.groupSizes = new Vector();
    }
    
    /**
     * Key 32 reopens the parent group, 1 and 2 move the cursor, 16 acts on the entry under the
     * cursor, and 4 and 8 step its value down and up. The mask gets bit 32 for a cursor move, 1
     * for an activation, 2 for a step up and 4 for a step down. The listener is called only when a
     * bit is set; after a plain cursor move, group, id and value are still 0.
     */
    public final void handleKey(final int key) {
        // selectGroup reports the reopened group itself, so no event bit is set here.
        if (key == 32 && this.depth != 0) {
            this.selectGroup(this.parentGroups[this.depth - 1], this.parentCursors[this.depth - 1]);
            --this.depth;
        }
        int events = 0;
        // The cursor stops at the ends instead of wrapping.
        if (key == 2 && this.cursor < this.visibleCount - 1) {
            ++this.cursor;
            events = 32;
        }
        if (key == 1 && this.cursor > 0) {
            --this.cursor;
            events = 32;
        }
        int group = 0;
        int id = 0;
        int value = 0;
        if (key == 16) {
            // Type 1 opens the sub-group whose id is stored in the value field. The current group
            // id and cursor are pushed first so that key 32 can return to them, and the sub-group
            // opens with the cursor at 0.
            if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 1) {
                this.parentGroups[this.depth] = this.getGroupKey();
                this.parentCursors[this.depth] = this.cursor;
                ++this.depth;
                this.selectGroup(this.entries[(this.groupBase + this.cursor) * 6 + 3], 0);
            }
            else if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 0 || this.entries[(this.groupBase + this.cursor) * 6 + 2] == 4) {
                // Types 0 and 4 only report the entry and leave its value unchanged.
                events |= 0x1;
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
            }
            else if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 3) {
                // Type 3 cycles through 0 to count - 1; with value 2 and count 3 the result is 0.
                this.entries[(this.groupBase + this.cursor) * 6 + 3] = (this.entries[(this.groupBase + this.cursor) * 6 + 3] + 1) % this.entries[(this.groupBase + this.cursor) * 6 + 4];
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
                events |= 0x2;
            }
        }
        else if (key == 4) {
            if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 3) {
                // The count is added before the modulo so that 0 wraps to the top: with count 3,
                // (0 - 1 + 3) % 3 = 2.
                this.entries[(this.groupBase + this.cursor) * 6 + 3] = (this.entries[(this.groupBase + this.cursor) * 6 + 3] - 1 + this.entries[(this.groupBase + this.cursor) * 6 + 4]) % this.entries[(this.groupBase + this.cursor) * 6 + 4];
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
                events |= 0x4;
            }
            else if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 2) {
                // Type 2 runs from the last field (0) up to the limit held in the count field.
                this.entries[(this.groupBase + this.cursor) * 6 + 3] = Math.max(this.entries[(this.groupBase + this.cursor) * 6 + 3] - 1, this.entries[(this.groupBase + this.cursor) * 6 + 5]);
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
                events |= 0x4;
            }
        }
        else if (key == 8) {
            if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 3) {
                this.entries[(this.groupBase + this.cursor) * 6 + 3] = (this.entries[(this.groupBase + this.cursor) * 6 + 3] + 1) % this.entries[(this.groupBase + this.cursor) * 6 + 4];
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
                events |= 0x2;
            }
            else if (this.entries[(this.groupBase + this.cursor) * 6 + 2] == 2) {
                this.entries[(this.groupBase + this.cursor) * 6 + 3] = Math.min(this.entries[(this.groupBase + this.cursor) * 6 + 3] + 1, this.entries[(this.groupBase + this.cursor) * 6 + 4]);
                group = this.entries[(this.groupBase + this.cursor) * 6 + 0];
                id = this.entries[(this.groupBase + this.cursor) * 6 + 1];
                value = this.entries[(this.groupBase + this.cursor) * 6 + 3];
                events |= 0x2;
            }
        }
        if (events != 0) {
            this.listener.paint(events, group, id, value);
        }
    }
    
    /**
     * Finds the group's row by id. Ids are unique in groupTable, so at most one row matches, and
     * an unknown id changes nothing and reports nothing. A cursor past the end is clamped to the
     * last item: opening a group of 3 with cursor 7 puts it at 2. The listener then gets mask 40
     * with the group id.
     */
    public final void selectGroup(final int groupId, int cursor) {
        for (int i = 0; i < this.groupCount; ++i) {
            if (this.groupTable[i * 3] == groupId) {
                this.currentGroup = i;
                this.visibleCount = this.groupTable[i * 3 + 2];
                this.groupBase = this.groupTable[i * 3 + 1];
                if (cursor >= this.visibleCount) {
                    cursor = this.visibleCount - 1;
                }
                this.cursor = cursor;
                this.listener.paint(40, groupId, 0, 0);
            }
        }
    }
    
    /**
     * Does nothing, so a menu made with the no-argument constructor ignores every event.
     */
    @Override
    public final void paint(final int events, final int group, final int id, final int value) {
    }
    
    /**
     * Adds a type 0 item with value 0.
     */
    public final void add(final Object item, final int group, final int id) {
        this.insertItem(item, group, id, 0, 0, 0);
    }
    
    public final void add(final Object item, final int group, final int id, final int type, final int value) {
        this.insertItem(item, group, id, type, value, 0);
    }
    
    public final void add(final Object item, final int group, final int id, final int type, final int value, final int limit) {
        this.insertItem(item, group, id, type, value, limit);
    }
    
    public final void setListener(final Paintable listener) {
        this.listener = listener;
    }
    
    /**
     * index is within the open group, not across all items.
     */
    public final int getValue(final int index) {
        return this.entries[(this.groupBase + index) * 6 + 3];
    }
    
    /**
     * Copies the sorted vectors into arrays. Because the items are sorted by group, each group's
     * first entry is the running sum of the earlier groups' counts: group 5 with 2 items and group
     * 7 with 3 items give rows {5, 0, 2} and {7, 2, 3}. The last field of every entry is 0,
     * because insertItem always stores 0 there.
     */
    public final void build() {
        this.items = new Object[this.itemData.size()];
        this.entries = new int[this.itemData.size() * 6];
        this.groupTable = new int[this.groupSizes.size() * 3];
        this.maxGroupSize = 0;
        int runLength = 0;
        int runGroup = -1;
        for (int i = 0; i < this.itemData.size(); ++i) {
            this.items[i] = this.itemObjects.elementAt(i);
            this.entries[i * 6] = ((int[])this.itemData.elementAt(i))[0];
            this.entries[i * 6 + 1] = ((int[])this.itemData.elementAt(i))[1];
            this.entries[i * 6 + 2] = ((int[])this.itemData.elementAt(i))[2];
            this.entries[i * 6 + 3] = ((int[])this.itemData.elementAt(i))[3];
            this.entries[i * 6 + 4] = ((int[])this.itemData.elementAt(i))[4];
            this.entries[i * 6 + 5] = ((int[])this.itemData.elementAt(i))[5];
            // A new group id closes the previous run; the last run is checked after the loop.
            if (runGroup != this.entries[i * 6]) {
                runGroup = this.entries[i * 6];
                if (runLength > this.maxGroupSize) {
                    this.maxGroupSize = runLength;
                }
                runLength = 0;
            }
            ++runLength;
        }
        if (runLength > this.maxGroupSize) {
            this.maxGroupSize = runLength;
        }
        int first = 0;
        for (int j = 0; j < this.groupSizes.size(); ++j) {
            this.groupTable[j * 3] = ((int[])this.groupSizes.elementAt(j))[0];
            this.groupTable[j * 3 + 2] = ((int[])this.groupSizes.elementAt(j))[1];
            this.groupTable[j * 3 + 1] = first;
            first = this.groupTable[j * 3 + 2] + first;
        }
        this.groupCount = this.groupSizes.size();
        this.parentGroups = new int[this.groupCount];
        this.parentCursors = new int[this.groupCount];
        // Navigation history is cleared, but the open range is left as it was. selectGroup is what
        // sets groupBase and visibleCount.
        this.depth = 0;
    }
    
    /**
     * Returns -1 before build, and otherwise the id of the open group.
     */
    public final int getGroupKey() {
        return this.groupTable != null ? this.groupTable[this.currentGroup * 3] : -1;
    }
    
    public final int getLimit(final int index) {
        return this.entries[(this.groupBase + index) * 6 + 4];
    }
    
    /**
     * Returns -1 before build, and otherwise the id of the entry under the cursor in the open
     * group.
     */
    public final int getCurrentId() {
        return this.entries != null ? this.entries[(this.groupBase + this.cursor) * 6 + 1] : -1;
    }
    
    public final int getMin(final int index) {
        return this.entries[(this.groupBase + index) * 6 + 5];
    }
    
    /**
     * Works across all groups, not only the open one: every entry with this id steps its value by
     * one modulo its count, as type 3 does on key 16.
     */
    public final void cycleValue(final int id) {
        for (int i = 0; i < this.items.length; ++i) {
            if (this.entries[i * 6 + 1] == id) {
                this.entries[i * 6 + 3] = (this.entries[i * 6 + 3] + 1) % this.entries[i * 6 + 4];
            }
        }
    }
    
    /**
     * Returns a new array with the open group's items in their order.
     */
    public final Object[] getVisibleItems() {
        final Object[] visible = new Object[this.visibleCount];
        System.arraycopy(this.items, this.groupBase, visible, 0, this.visibleCount);
        return visible;
    }
    
    public final int[] getVisibleTypes() {
        final int[] types = new int[this.visibleCount];
        for (int i = 0; i < this.visibleCount; ++i) {
            types[i] = this.entries[(this.groupBase + i) * 6 + 2];
        }
        return types;
    }
    
    /**
     * Lists the type of every entry in sorted group order, whichever group is open.
     */
    public final int[] getAllTypes() {
        final int[] types = new int[this.entries.length / 6];
        for (int i = 0; i < types.length; ++i) {
            types[i] = this.entries[i * 6 + 2];
        }
        return types;
    }
}

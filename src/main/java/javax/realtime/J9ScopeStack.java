package javax.realtime;

/**
 * This class is responsible for book keeping the scopes following RTSJ rules.
 */
class J9ScopeStack {

    /**
     * Spare slots added on every allocation so that small pushes do not reallocate each time.
     */
    private static final int EXTRA_SIZE = 10;
    private int size;
    private int base;
    /**
     * One array holds several frames. Each frame above the first is preceded by two words: the
     * saved topScopeRef and the saved size of the frame below it. base indexes the first entry of
     * the current frame.
     */
    private long[] memoryRefStack;
    /**
     * Captured at construction; every enlarged array is allocated in this memory area.
     */
    private final long fromRef = RealtimeThread.getCurrentMemoryRef();
    private long topScopeRef;
    private boolean contributingToInitialMemoryAreaCount = false;
    private boolean hasDefaultIMA = false;
    /**
     * Object whose finalizer runs finalCleanup() when this stack was not
     * created in a scoped memory area.
     */
    private Object objectWithFinalizer = null;
    boolean isIMAScope = false;

    J9ScopeStack(MemoryArea area) {
        // The initial area takes one slot, leaving EXTRA_SIZE spare.
        memoryRefStack = new long[EXTRA_SIZE + 1];
        pushNonScope(area);
        addFinalCleanupHooks();
    }

    J9ScopeStack(J9ScopeStack orig) {
        // Only orig's current frame is copied, bottom included; its saved lower frames are not.
        memoryRefStack = new long[orig.size + EXTRA_SIZE];
        push(orig, false);
        addFinalCleanupHooks();
    }

    /**
     * A stack created inside a scope is cleaned up with that scope. Otherwise a finalizable object
     * held only by this stack runs the cleanup once the stack becomes unreachable.
     */
    private void addFinalCleanupHooks() {
        MemoryArea memoryArea = MemoryArea.getCurrentMemoryArea();
        if (memoryArea instanceof ScopedMemory) {
            J9ScopeFinalCleanupWrapper cleanupWrapper = new J9ScopeFinalCleanupWrapper() {

                protected void cleanup() {
                    J9ScopeStack.this.finalCleanup();
                }
            };
            ((ScopedMemory)memoryArea).addToFinalCleanupList(cleanupWrapper);
        } else {
            objectWithFinalizer = new Object() {

                protected void finalize() throws Throwable {
                    finalCleanup();
                }

            };
        }
    }

    private void finalCleanup() {
        removeContributionToInitialMemoryAreaCount();
    }

    /**
     * Append orig stack to this stack.
     * @param orig stack from which to push
     * @param skipBottom does not push the bottom of the given stack onto this one.
     */

    void push(J9ScopeStack orig, boolean skipBottom) {
        // Offsets are relative to orig.base, so only orig's current frame is appended.
        int fromIndex = skipBottom ? 1 : 0;
        int count = orig.size - fromIndex;
        expandFor(count);
        System.arraycopy(orig.memoryRefStack, orig.base + fromIndex, memoryRefStack, base + size, count);
        size += count;
        // Taken from orig even when the bottom entry is skipped.
        topScopeRef = orig.topScopeRef;
    }

    private void expandFor(int extrasize) {
        // base is included so that the saved frames below the current one stay inside the array.
        // For example, base 5, size 3 and extrasize 4 need 12 slots; an 11-slot array is replaced
        // by a 22-slot one.
        int requiredSize = base + size + extrasize;
        if (requiredSize > memoryRefStack.length) {
            long[] oldStack = memoryRefStack;
            memoryRefStack = ScopedMemory.newLongArray(fromRef, requiredSize + EXTRA_SIZE);
            // copy old values
            System.arraycopy(oldStack, 0, memoryRefStack, 0, oldStack.length);
        }
    }

    void pushScope(ScopedMemory area) {
        push(area);
        topScopeRef = area.memorySpaceRef;
    }

    void pushNonScope(MemoryArea area) {
        push(area);
    }

    /**
     * The stack does not record which entries are scopes, so the caller must supply the scope now
     * on top.
     */
    void popScope(long scopeUnderneath) {
        pop();
        topScopeRef = scopeUnderneath;
    }

    /**
     * Keeps only the bottom entry of the current frame; base and lower frames are untouched.
     */
    void popToBase() {
        size = 1;
        topScopeRef = 0;
    }

    void pop() {
        // Does not check for an empty frame; callers must ensure size > 0.
        size--;
    }

    private void push(MemoryArea area) {
        expandFor(1);
        memoryRefStack[base + size++] = area.memorySpaceRef;
    }

    MemoryArea getTop() {
        return getAreaAtIndex(size - 1);
    }

    /**
     * Replaces the top entry of the stack. If the stack holds more than one entry,
     * IllegalThreadStateException is thrown.
     * @param area is new top stack of current scope.
     */
    void setTop(MemoryArea area) {
        setTopRef(area.memorySpaceRef);
    }

    void setTopRef(long ref) {
        // Only legal while the current frame holds at most one entry.
        if (size > 1) {
            throw new IllegalThreadStateException();
        }
        memoryRefStack[base + size - 1] = ref;
    }

    MemoryArea getAreaAtIndex(int index) {
        // Out-of-range indexes yield null rather than an exception.
        if (index >= size || index < 0) {
            return null;
        }
        return MemoryArea.getMemoryAreaFromRef(getMemoryRefAtIndex(index));
    }

    /**
     * index is relative to base and is not range-checked.
     */
    long getMemoryRefAtIndex(int index) {
        return memoryRefStack[base + index];
    }

    int getDepth() {
        return size;
    }

    long getRefOfTopScope() {
        return topScopeRef;
    }

    long getRefOfTop() {
        // 0 stands for an empty frame.
        if (size > 0) {
            return getMemoryRefAtIndex(size - 1);
        }
        return 0;
    }

    /**
     *
     * @param area to get stack index from
     * @return the index at which the area lies in stack (1 means top area) if area is 'active'
     * in this scope stack, 0 otherwise.
     */
    int findDepth(MemoryArea area) {
        return findDepth(area.memorySpaceRef);
    }

    /**
     *
     * @param ref to get stack index from
     * @return the index at which ref lies in stack (1 means top area) if area is 'active'
     * in this scope stack, 0 otherwise.
     */
    int findDepth(long ref) {
        // Scans only the current frame, top down, so the topmost duplicate wins. The result counts
        // entries from the bottom through the match: a match on the bottom gives 1, a match on the
        // top gives size.
        for (int i = base + size - 1; i >= base; i--) {
            if (ref == memoryRefStack[i]) {
                return i - base + 1;
            }
        }
        return 0;
    }

    /**
     * Creates a new truncated scope stack rooted at the given area.
     * The given area must exist in the current scope stack.
     * @return true if the new scope stack was built, false if the root is not active in current scope
     */
    boolean pushNewTruncatedStack(ScopedMemory area) {
        return pushNewTruncatedStack(area.memorySpaceRef);
    }

    /**
     * Creates a new truncated scope stack rooted at the given scope ref.
     * The given scope ref must exist in the current scope stack.
     * @return true if the new scope stack was built, false if the root is not active in current scope
     */
    boolean pushNewTruncatedStack(long ref) {
        // The depth is also the number of entries, bottom through ref, copied into the new frame.
        int newStackDepth = findDepth(ref);
        if (newStackDepth <= 0) {
            return false;
        }
        // prepareNewStack moves base, so the old frame's start is saved first.
        int oldStackBase = base;
        prepareNewStack(newStackDepth);
        System.arraycopy(memoryRefStack, oldStackBase, memoryRefStack, base, newStackDepth);
        // ref is now the top of the new frame.
        topScopeRef = ref;
        return true;
    }

    /**
     * A simple stack contains a non-scoped MemoryArea.
     */
    void pushNewSimpleStack(MemoryArea area) {
        // A scoped area must go through pushNewTruncatedStack; a simple stack only takes
        // non-scoped areas.
        if (area instanceof ScopedMemory) {
            throw new IllegalThreadStateException();
        }
        pushNewSimpleStack(area.memorySpaceRef);
    }

    /**
     * A simple stack is one that contains a non-scoped MemoryArea ref.
     */
    void pushNewSimpleStack(long ref) {
        prepareNewStack(1);
        memoryRefStack[base] = ref;
        // A simple frame holds no scope.
        topScopeRef = 0;
    }

    /**
     * Creates a new truncated scope stack rooted at the given area.
     * If the given MemoryArea is not a ScopedMemory, a new 1 deep simple
     * stack is created and the method returns true, else the rules of
     * pushNewTruncatedStack(ScopedMemory) apply.
     * @return false if the new scope stack cannot be built, true if it was built
     */
    boolean pushNewStack(MemoryArea area) {
        if (area instanceof ScopedMemory) {
            return pushNewTruncatedStack((ScopedMemory)area);
        }
        pushNewSimpleStack(area);
        return true;
    }

    boolean hasDefaultInitialMemoryArea() {
        return hasDefaultIMA;
    }

    /**
     * Example: with base 0 and size 3, slot 3 gets topScopeRef and slot 4 gets 3. Then base
     * becomes 5 and size becomes newDepth.
     */
    private void prepareNewStack(int newDepth) {
        // expand the stack to include 2 extra words for the previous topScopeRef and size
        expandFor(newDepth + 2);
        int index = base + size;
        memoryRefStack[index] = topScopeRef;
        memoryRefStack[++index] = size; // push the current size into the new word
        base = ++index; // base now points to the beginning of the new stack
        size = newDepth;
    }

    /**
     * Inverse of prepareNewStack. With base 5, size is read from slot 4, topScopeRef from slot 3,
     * and base becomes 0. It must follow a prepareNewStack, because with base 0 the read at index
     * -1 throws ArrayIndexOutOfBoundsException.
     */
    void restorePreviousStack() {
        int top = base;
        size = (int)memoryRefStack[--top];
        topScopeRef = memoryRefStack[--top];
        base = top - size;
    }

    public String toString() {
        // Area objects are resolved and printed only when the caller is not a
        // NoHeapRealtimeThread.
        boolean isNotNHRT = !(Thread.currentThread() instanceof NoHeapRealtimeThread);
        StringBuffer ret = new StringBuffer(100);
        int base = this.base;
        int depth = size;
        long nextScopeRef = topScopeRef;
        do {
            ret.append("size: ");
            ret.append(depth);
            ret.append(" base: ");
            ret.append(base);
            ret.append(" top to bottom:");
            for (int i = depth - 1; i >= 0; i--) {
                ret.append("\n[");
                long ref = memoryRefStack[base + i];
                ret.append(Long.toHexString(ref));
                MemoryArea area;
                if (isNotNHRT) {
                    area = MemoryArea.getMemoryAreaFromRef(ref);
                    ret.append(' ');
                    ret.append(area);
                }
                // Reference count and depth are printed only for scopes on the parent chain that
                // starts at the frame's topScopeRef.
                if (ref == nextScopeRef) {
                    ret.append(" ref count:");
                    ret.append(ScopedMemory.getReferenceCount(ref));
                    ret.append(" scope depth:");
                    ret.append(ScopedMemory.getDepth(ref));
                    nextScopeRef = ScopedMemory.getParent(ref);
                }
                ret.append("]");
            }
            // next stack, if there is one
            if (base == 0) {
                // base 0 marks the oldest frame.
                break;
            }
            int top = base;
            depth = (int)memoryRefStack[--top];
            nextScopeRef = memoryRefStack[--top];
            base = top - depth;
            ret.append("\nprevious stack\n");
        }
        while (true);
        return ret.toString();
    }

    /**
     * Replaces the stack content by the one pass as a parameter.
     * @param toStack stack whose content is to be pushed in this stack
     */
    void set(J9ScopeStack toStack) {
        // Only the current frame is replaced; base and the saved frames below are kept.
        clear();
        push(toStack, false);
    }

    void clear() {
        // topScopeRef is left unchanged.
        size = 0;
    }

    void setInitialMemoryArea(MemoryArea area) {
        // A false result from setAsInitialFor means the default initial memory area is in use.
        hasDefaultIMA = !area.setAsInitialFor(this);
        addContributionToInitialMemoryAreaCount();
    }

    void addContributionToInitialMemoryAreaCount() {
        long areaRef = getRefOfTop();
        // Counts only when a non-default initial area is a scope sitting on top of the frame.
        if (!hasDefaultInitialMemoryArea() && areaRef == getRefOfTopScope()){
            boolean incContribution = false;
            synchronized (this) {
                // The flag, changed under the lock, allows at most one increment per stack. The
                // counter itself is updated outside the lock.
                if (!contributingToInitialMemoryAreaCount) {
                    contributingToInitialMemoryAreaCount = true;
                    incContribution = true;
                }
            }
            if (incContribution) {
                ScopedMemory.incrementInitialMemoryAreaCount(areaRef);
            }
        }
    }

    void removeContributionToInitialMemoryAreaCount() {
        long areaRef = getRefOfTop();
        if (!hasDefaultInitialMemoryArea() && areaRef == getRefOfTopScope()) {
            boolean decContribution = false;
            synchronized (this) {
                // Clearing the flag makes removal idempotent, so finalCleanup after an explicit
                // removal does not decrement a second time.
                if (contributingToInitialMemoryAreaCount) {
                    contributingToInitialMemoryAreaCount = false;
                    decContribution = true;
                }
            }
            if (decContribution) {
                ScopedMemory.decrementInitialMemoryAreaCount(areaRef);
            }
        }
    }

    boolean scopeInStack(long memorySpaceRef) {
        if (findDepth(memorySpaceRef) == 0) {
            return false;
        }
        return true;
    }

    void push(long[] refs, int start, int count, long topScopeRef) {
        expandFor(count);
        System.arraycopy(refs, start, memoryRefStack, base + size, count);
        size +=count;
        // 0 leaves the current topScopeRef in place.
        if (topScopeRef != 0) {
            this.topScopeRef = topScopeRef;
        }
    }

}

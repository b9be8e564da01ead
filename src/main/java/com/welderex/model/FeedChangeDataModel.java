/*
 * Describes one change to a list of feed items: an action (ADD, DELETE, CHANGE or MOVE), whether
 * it spans a range or a single item, a start position, a count and a target position. The
 * constructor presets a range addition, so callers set only what differs. count, position and
 * toPosition start at 0.
 */
package com.welderex.model;

public class FeedChangeDataModel {

    public enum CHANGETYPES {
        RANGE, SINGLE;
    }

    public enum ACTIONTYPES {
        ADD, DELETE, CHANGE, MOVE;
    }

    public ACTIONTYPES getActionType() {
        return this.actionType;
    }

    public CHANGETYPES getChangeType() {
        return this.changeType;
    }

    public int getCount() {
        return this.count;
    }

    public int getPosition() {
        return this.position;
    }

    public int getToPosition() {
        return this.toPosition;
    }

    public void setActionType(ACTIONTYPES actionType) {
        this.actionType = actionType;
    }

    public void setChangeType(CHANGETYPES changeType) {
        this.changeType = changeType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setToPosition(int toPosition) {
        this.toPosition = toPosition;
    }

    private ACTIONTYPES actionType;

    private CHANGETYPES changeType;

    private int count;

    private int position;

    private int toPosition;


    public FeedChangeDataModel() {
        changeType = CHANGETYPES.RANGE; // default range types
        actionType = ACTIONTYPES.ADD;
    }
}

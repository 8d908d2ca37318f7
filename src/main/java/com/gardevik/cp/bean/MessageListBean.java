/*
 * Wraps a message list together with a separately stored count and per-state tallies; nothing here
 * keeps count in step with the list size.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;
import java.util.List;

public class MessageListBean implements Serializable {

    private int count;

    private List<MessageBean> list;

    private StateCount stateCount;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<MessageBean> getList() {
        return list;
    }

    public void setList(List<MessageBean> list) {
        this.list = list;
    }

    public StateCount getStateCount() {
        return stateCount;
    }

    public void setStateCount(StateCount stateCount) {
        this.stateCount = stateCount;
    }

    /**
     * Plain public counters, one per message state, each defaulting to 0.
     */
    public static class StateCount{
        public int deleted;
        public int read;
        public int unread;
        public int flagged;
        public int rejected;
        public int accepted;
    }
}

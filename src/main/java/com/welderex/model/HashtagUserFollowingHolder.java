/*
 * Holds a list of HashtagUserFollowing entries in thC, with the Integer fields sI, eI and inc
 * exposed as getStartIndex, getEndIndex and getInc. The list is stored and returned by reference,
 * with no copy or null check.
 */
package com.welderex.model;

import java.io.Serializable;
import java.util.List;

public class HashtagUserFollowingHolder implements Serializable{
    private Integer eI;
    private Integer inc;
    private Integer sI;
    private List<HashtagUserFollowing> thC;

    public Integer getEndIndex() {
        return this.eI;
    }

    public Integer getInc() {
        return this.inc;
    }

    public Integer getStartIndex() {
        return this.sI;
    }

    public List<HashtagUserFollowing> getThC() {
        return this.thC;
    }

    public void setEndIndex(Integer endIndex) {
        this.eI = endIndex;
    }

    public void setInc(Integer inc) {
        this.inc = inc;
    }

    public void setStartIndex(Integer startIndex) {
        this.sI = startIndex;
    }

    public void setThC(List<HashtagUserFollowing> thC) {
        this.thC = thC;
    }
}

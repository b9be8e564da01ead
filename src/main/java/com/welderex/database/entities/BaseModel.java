/*
 * Common Serializable base with a no-argument constructor, shared by the entity and model classes.
 */
package com.welderex.database.entities;

import java.io.Serializable;

public class BaseModel implements Serializable {
    public BaseModel(){}
}

/*
 * Edge labels; REFERENCES also covers unknown dependency types and non-effective resource
 * contributions.
 */
package com.melvavo.graph;

public enum GraphRelation {
    ADDS,
    DEPENDS_ON,
    OPTIONAL_DEPENDS_ON,
    USES,
    INPUT,
    OUTPUT,
    MEMBER_OF,
    PROVIDES,
    OVERRIDES,
    REFERENCES,
    MODIFIES,
    GENERATES,
    REQUIRES,
    AFFECTS
}

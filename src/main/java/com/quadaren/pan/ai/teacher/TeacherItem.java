/*
 * Pairs one stored state hash with its encoded move string.
 */
package com.quadaren.pan.ai.teacher;

public class TeacherItem {
    public String hashedState;
    public String move;
}

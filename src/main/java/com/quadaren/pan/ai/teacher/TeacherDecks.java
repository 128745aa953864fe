/*
 * Holds the table, four hands and move decoded from one stored item.
 */
package com.quadaren.pan.ai.teacher;

import com.quadaren.pan.models.Deck24;

public class TeacherDecks {
    public Deck24 table;
    public Deck24[] players;
    public Deck24 move;
}

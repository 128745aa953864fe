/*
 * Entry point for stocking the teacher: LoadItems makes no calls, so the teacher it is given stays
 * as it was.
 */
package com.quadaren.pan.ai.teacher;

/**
 * Fills the teacher with its recorded positions, one teacher.add(stateHash, move) call per entry, in
 * the form Tools.LogTrAdd prints them. No recordings come with the app, so the teacher starts empty
 * and Teacher.findMove answers null.
 */
public class TeacherLoader {

    public static void LoadItems(Teacher teacher) {
    }

}

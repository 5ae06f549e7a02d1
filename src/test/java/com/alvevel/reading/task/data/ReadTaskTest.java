/*
 * Covers how ReadTask reads its server JSON and maps state codes to states and display text. The
 * real application is used only to look up the state's label.
 */
package com.alvevel.reading.task.data;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadTaskTest {
    @Test
    public void taskStateAndItsBookComeFromTheServerJson() throws Exception {
        ReadTask task = new ReadTask();
        // All four keys are present, so parsing reaches the state, and code 3 is expected to map
        // to ReviewPass.
        task.parseJson(new JSONObject("{\"taskid\":7,\"bookid\":3,\"productid\":9,\"state\":3}"));
        assertEquals(ReadTask.TaskState.ReviewPass, task.getState());
        assertEquals("审核通过", task.getStateText(RuntimeEnvironment.getApplication()));

        // An unknown code reads as waiting for a recording.
        assertEquals(ReadTask.TaskState.WaitingRecord, ReadTask.TaskState.fromValue(7));

        // A missing key stops parsing there: the later fields keep their values.
        ReadTask partial = new ReadTask();
        // bookid is absent, so taskid before it is read as 8 while productid after it stays 0,
        // although the JSON holds 9.
        partial.parseJson(new JSONObject("{\"taskid\":8,\"productid\":9}"));
        assertEquals(8, partial.getTaskId());
        assertEquals(0, partial.getProductId());
    }
}

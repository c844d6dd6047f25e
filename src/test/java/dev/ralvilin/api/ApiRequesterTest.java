/*
 * Sends requests through ApiRequester.Request with a listener that records what it was told and on
 * which looper, then waits until it has answered. The stub server gives a success and a
 * server-side error. A client aimed at a closed port gives a transport failure.
 */
package dev.ralvilin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import dev.ralvilin.TestSupport;
import dev.ralvilin.api.listener.ResponseAsyncListener;
import dev.ralvilin.api.model.PacJobRefuel;
import dev.ralvilin.api.model.PacJobRefuelSelectData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServers;

/** The envelope's three outcomes, each reaching its own listener method. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequesterTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServers.startOnce();
    }

    /** Records which listener method was told what, and on which thread. */
    static class Answer<T> implements ResponseAsyncListener<T> {
        T data;
        String error;
        String failure;
        boolean onMain;
        boolean done;

        public void OnSuccess(T result) {
            data = result;
            end();
        }

        public void OnError(String errMsg) {
            error = errMsg;
            end();
        }

        public void OnFailure(String errMsg, Throwable t) {
            failure = errMsg;
            end();
        }

        /**
         * Every callback ends here. It notes whether it ran on the main looper before setting
         * done, so await sees both together.
         */
        private void end() {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        /**
         * Returns itself, so a test can wait and then read the fields.
         */
        Answer<T> await() {
            TestSupport.waitUntil(() -> done);
            return this;
        }
    }

    @Test
    public void successGivesTheDataOnTheMainThread() {
        Answer<PacJobRefuelSelectData> a = new Answer<>();
        ApiRequester.Request(ApiRequester.getService().getRefuelSelectData(), PacJobRefuelSelectData.class, a);
        a.await();
        assertTrue(a.onMain);
        // Indexes 1 and 2 are fixed by the stub server's seed lists.
        assertEquals("Station Bang Na", a.data.getPacJobGasStationList().get(1).getName());
        assertEquals("After return", a.data.getPacJobRefuelPhaseList().get(2).getName());
    }

    @Test
    public void serverSideErrorGivesTheServersMessage() {
        Answer<PacJobRefuel> a = new Answer<>();
        ApiRequester.Request(ApiRequester.getService().getRefuelDetailById(999), PacJobRefuel.class, a);
        a.await();
        assertTrue(a.onMain);
        // The envelope's message goes to OnError, and no data is delivered.
        assertEquals("Refuel record 999 not found", a.error);
        assertNull(a.data);
    }

    @Test
    public void noAnswerIsAFailure() {
        // Nothing listens on port 1.
        ApiService nowhere = new Retrofit.Builder().baseUrl("http://localhost:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
        Answer<PacJobRefuel> a = new Answer<>();
        ApiRequester.Request(nowhere.getRefuelDetailById(1), PacJobRefuel.class, a);
        a.await();
        assertNotNull(a.failure);
        // A refused connection reaches OnFailure and not OnError.
        assertNull(a.error);
    }
}

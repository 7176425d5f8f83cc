/*
 * Checks each family of DummyTasks members by running every member through the same assertion.
 * Greeting tasks must print one Hello line, date tasks a new Date of the current time, throw tasks
 * a RuntimeException wrapping a plain Exception with the message Failed, and clock tasks one of
 * three fixed messages. Printed output is captured by swapping System.out for an in-memory buffer
 * around each run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DummyTasksTest {
    private final DummyTasks tasks = new DummyTasks();

    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The finally block restores the real stream even if the task throws, so later output does
        // not land in this buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void greetingTasksPrintHello() {
        List<Consumer<String[]>> greetings = List.of(DummyTasks::sayHelloOne,
                DummyTasks::sayHelloTwo, DummyTasks::sayHelloThree, DummyTasks::sayHelloFour,
                DummyTasks::sayHelloFive, DummyTasks::sayHelloSix, DummyTasks::sayHelloSeven,
                DummyTasks::sayHelloEight, DummyTasks::sayHelloNine, DummyTasks::sayHelloTen);
        String out = printed(() -> greetings.forEach(task -> {
            // Each task runs with null and with an empty array, so ten tasks must print twenty
            // lines and neither argument may change the output.
            task.accept(null);
            task.accept(new String[0]);
        }));
        // lineSeparator keeps the expected text right on every platform.
        assertEquals(("Hello" + System.lineSeparator()).repeat(20), out);
    }

    @Test
    void dateTasksReturnANewDateOfNow() {
        List<Supplier<Date>> dates = List.of(tasks::createDate, tasks::createTimestamp,
                tasks::createEpoch, tasks::createInstant, tasks::createStamp, tasks::createMoment,
                tasks::createCurrentDate);
        for (Supplier<Date> task : dates) {
            // Bracketing the call between two clock reads proves the date is the current time and
            // not a fixed one.
            long before = System.currentTimeMillis();
            Date date = task.get();
            assertTrue(before <= date.getTime() && date.getTime() <= System.currentTimeMillis());
            // A second call must return a different object, so a task cannot hand out one shared
            // Date.
            assertNotSame(date, task.get());
        }
    }

    @Test
    void throwTasksWrapTheFailure() {
        List<Executable> throwers = List.of(tasks::throwWrapped, tasks::throwWrappedTwo,
                tasks::throwWrappedThree, tasks::throwWrappedFour, tasks::throwChained,
                tasks::throwWrappedException);
        for (Executable task : throwers) {
            RuntimeException thrown = assertThrows(RuntimeException.class, task);
            // The exact class is compared, so a cause that is a subclass of Exception fails.
            assertEquals(Exception.class, thrown.getCause().getClass());
            assertEquals("Failed", thrown.getCause().getMessage());
        }
    }

    @Test
    void clockTasksPrintOneOfTheirMessages() {
        Set<String> messages = Set.of("Time travelling, woo hoo!", "Time stood still!",
                "Ok, time still moving forward");
        List<Runnable> clocks = List.of(tasks::checkClockOne, tasks::checkClockTwo,
                tasks::checkClockThree, tasks::checkClockFour, tasks::checkClockFive,
                tasks::checkClockSix, tasks::checkClockSeven);
        for (Runnable task : clocks) {
            // strip drops the line separator, so the printed text must equal a message exactly.
            assertTrue(messages.contains(printed(task).strip()));
        }
    }
}

/*
 * Holds independent demonstration methods that share no state and can be called in any order. The
 * static methods print a fixed greeting to standard output. The instance methods return a new Date
 * for the current time, or throw a checked exception wrapped in an unchecked one. Others read the
 * system clock twice and print which way it moved, or run a ten-step loop with an empty body.
 */
package unnamed;

import java.util.Date;

public class DummyTasks {
    /**
     * Each of the ten sayHello methods prints the same line and never reads args, so a null or
     * empty array behaves the same as any other.
     */
    public static void sayHelloOne(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloTwo(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloThree(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloFour(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloFive(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloSix(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloSeven(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloEight(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloNine(String[] args) {
        System.out.println("Hello");
    }

    public static void sayHelloTen(String[] args) {
        System.out.println("Hello");
    }
    /**
     * Every create method in this class returns a fresh, mutable Date set to the millisecond of
     * the call, so a caller can change the returned object without affecting other callers.
     */
    public Date createDate() {
        return new Date();
    }

    /**
     * Every throw method here wraps a checked Exception with message "Failed" in a
     * RuntimeException, so it needs no throws clause; the original is available to callers through
     * getCause().
     */
    public void throwWrapped() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * The clock is read once before the branches and again inside each condition, so the equality
     * test sees a newer reading than the first test. For example, with start 1000, the first
     * recheck returning 1000 and the second 1001, the output is "Ok, time still moving forward".
     */
    public void checkClockOne() {
        long startMillis = System.currentTimeMillis();

        // currentTimeMillis follows the wall clock, so a backward clock adjustment between the two
        // reads is the only way this branch is taken.
        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    /**
     * The checkClock methods all follow the same read-and-compare steps as checkClockOne.
     */
    public void checkClockTwo() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public void throwWrappedTwo() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public Date createTimestamp() {
        return new Date();
    }
    public void checkClockThree() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public void checkClockFour() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public void throwChained() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public Date createEpoch() {
        return new Date();
    }
    public void throwWrappedException() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void throwWrappedThree() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void throwWrappedFour() {
        try {
            throw new Exception("Failed");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Date createInstant() {
        return new Date();
    }
    public void checkClockFive() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public void checkClockSix() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public Date createStamp() {
        return new Date();
    }
    public Date createMoment() {
        return new Date();
    }

    public void checkClockSeven() {
        long startMillis = System.currentTimeMillis();

        if (System.currentTimeMillis() < startMillis) {
            System.out.println("Time travelling, woo hoo!");
        } else if (System.currentTimeMillis() == startMillis) {
            System.out.println("Time stood still!");
        } else {
            System.out.println("Ok, time still moving forward");
        }
    }
    public Date createCurrentDate() {
        return new Date();
    }
    /**
     * Each spin method counts i from 0 through 9 with an empty body, returns nothing and changes
     * no fields.
     */
    public void spinOne() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinTwo() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinThree() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinFour() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinFive() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinSix() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinSeven() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinEight() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinNine() {
        for (int i = 0; i < 10; i++) {

        }
    }
    public void spinTen() {
        for (int i = 0; i < 10; i++) {

        }
    }
}

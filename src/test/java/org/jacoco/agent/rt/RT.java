package org.jacoco.agent.rt;

import java.nio.charset.StandardCharsets;

/**
 * For tests only: JaCoCo's agent entry point of an instrumented build, whose execution data is a fixed text here.
 */
public final class RT {
    public static final byte[] EXECUTION_DATA = "execution data".getBytes(StandardCharsets.UTF_8);

    private RT() {
    }

    public static IAgent getAgent() {
        return reset -> EXECUTION_DATA.clone();
    }
}

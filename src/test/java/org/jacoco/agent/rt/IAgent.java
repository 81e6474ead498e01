package org.jacoco.agent.rt;

/**
 * For tests only: the part of JaCoCo's agent runtime that GenerateCoverageReport calls, as an instrumented build
 * carries it (no registry build of the runtime works without its Java agent).
 */
public interface IAgent {
    byte[] getExecutionData(boolean reset);
}

package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;

/**
 * Writes the code coverage data of an instrumented build to coverage.ec in the app's external
 * files folder, next to the performance and network logs. The coverage runtime (JaCoCo) is
 * looked up by reflection, so a build without one only logs that there is nothing to write.
 */
public class GenerateCoverageReport
{
	private static final String COVERAGE_FILE_NAME = "coverage.ec";

	public static void write()
	{
		File directory = MainApplication.getAppContext().getExternalFilesDir(null);
		if (directory == null)
		{
			DpsLog.e(DpsLogCategory.UTILS, "No external files directory to write coverage data to");
			return;
		}
		File coverageFile = new File(directory, COVERAGE_FILE_NAME);

		try
		{
			// JaCoCo: the agent hands out the execution data collected so far, without resetting it.
			Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
			byte[] data = (byte[]) Class.forName("org.jacoco.agent.rt.IAgent")
					.getMethod("getExecutionData", boolean.class)
					.invoke(agent, false);
			Files.write(data, coverageFile);
			DpsLog.i(DpsLogCategory.UTILS, "JaCoCo coverage data written to %s", coverageFile);
		}
		catch (ClassNotFoundException e)
		{
			DpsLog.w(DpsLogCategory.UTILS, "No code coverage runtime in this build, nothing written");
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.UTILS, e, "Failed to write JaCoCo coverage data");
		}
	}
}

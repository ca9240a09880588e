/*
 * Runs one job from start to end. It builds a DocGen from the settings file in args[0] and
 * registers a listener that prints each completed job's ids and status. It then starts a job from
 * data file args[1] to output file args[2] with codepage 1252, prints the status returned by a
 * wait of up to 60 seconds, and shuts DocGen down even if the job fails.
 */
import com.ValdeNor.hpc.v4.docgen.DocGenJobCompleted;
import com.ValdeNor.hpc.v4.docgen.DocGenJobCompletedEvent;
import com.ValdeNor.hpc.v4.docgen.DocGenListener;
import com.ValdeNor.hpc.v41.DocGenEngine.DGEJob;
import com.ValdeNor.hpc.v41.docgen.DocGen;

import java.io.File;

/**
 * Makes one document: java -cp "target/docgen-4.1.jar:target/lib/*" example/DocGenExample.java
 * example/docgen.ini <data file> <output file>
 */
public class DocGenExample
{
	public static void main(String[] args) throws Exception
	{
		DocGen docGen = new DocGen(args[0], "DocGenExample", "1.0");
		// The listener list is static, so the listener is added through the class and hears
		// completed jobs of every DocGen instance.
		DocGen.addDocGenListener(new DocGenListener()
		{
			public void JobCompleted(DocGenJobCompletedEvent e)
			{
				DocGenJobCompleted job = e.getJobCompleted();
				System.out.println("Completed: job " + job.getJobId() + " (" + job.getName() + "), controller job "
						+ job.getCtrlJobId() + ", status " + job.getMajorJobStatus() + "/" + job.getMinorJobStatus());
			}
		});
		try
		{
			// Absolute paths, as the DPDocProc processor runs in its own folder.
			DGEJob job = docGen.getEngine().startJob(new File(args[1]).getAbsolutePath(), new File(args[2]).getAbsolutePath(),
					"example", "example.qfs", null, false, null, null, "1252", -1, null);
			System.out.println("Job status: " + job.waitForJobTermination(60000));
		}
		finally
		{
			docGen.shutdown();
		}
	}
}

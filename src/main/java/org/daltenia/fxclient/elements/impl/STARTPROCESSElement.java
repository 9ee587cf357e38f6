package org.daltenia.fxclient.elements.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * This element has no visible component. Setting a trigger launches an external program, after
 * confirmation unless dark execution is on.
 */
public class STARTPROCESSElement extends PageElement
{

	class StartProcessThread extends Thread
	{
		public void run()
		{
			try
			{
				CLog.L.log(CLog.LL_INF, "StartProcessThread invoked...");

				List<String> commandAndArgs = new ArrayList<String>();
				// The command line goes first and each CSV argument follows as its own element.
				// Each element is resolved separately, and ProcessBuilder does not split them
				// again, so an argument containing spaces stays one argument.
				commandAndArgs.add(m_commandline);
				if (m_commandlineargumentscsv != null)
				{
					String[] args = ValueManager.decodeCSV(m_commandlineargumentscsv);
					for (String arg : args)
					{
						commandAndArgs.add(arg);
					}
				}

				for (int i = 0; i < commandAndArgs.size(); i++)
				{
					String value = commandAndArgs.get(i);
					value = ValueManager.updateCommandLineString(value);
					commandAndArgs.set(i, value);
					CLog.L.log(CLog.LL_INF, "command line parameter: " + value);
				}

				ProcessBuilder pb = new ProcessBuilder(commandAndArgs);

				if (m_workingdirectory != null)
				{
					String workingDirectory = ValueManager.updateCommandLineString(m_workingdirectory);
					pb.directory(new File(workingDirectory));
					CLog.L.log(CLog.LL_INF, "work directory: " + workingDirectory);
				}
				else
				{
					// start program in the same directory as referred in the commandline
					int index = m_commandline.lastIndexOf("\\");
					if (index < 0)
						index = m_commandline.lastIndexOf("/");
					if (index >= 0)
					{
						File f = new File(m_commandline.substring(0, index));
						pb.directory(f);
					}
				}
				Process p = pb.start();
				InputStream is = p.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				// Only standard output is logged, line by line. The thread runs until the process
				// closes that stream.
				while ((line = br.readLine()) != null)
				{
					CLog.L.log(CLog.LL_INF, line);
				}
			}
			catch (Throwable t)
			{
				// Any failure, including a program that cannot be started, is logged and shown in
				// an OK dialog.
				CLog.L.log(CLog.LL_ERR, "Error when starting program" + m_commandline + " in" + m_workingdirectory, t);
				CC_OKDialog.showAndWait(
						STARTPROCESSElement.this.getPage().getOwningDialog(),
						"Error when starting program,\n"
								+ "Command line: " + m_commandline + "\n"
								+ "Directory: " + m_workingdirectory + "\n"
								+ "\n"
								+ "Error: " + t.toString(),
						STARTPROCESSElement.this.getPage(),
						null);
			}
		}
	}

	class StartProcessRunner implements Runnable
	{
		public void run()
		{
			Object[] options = { ClientLiterals.getLit("startprocess_btnstart"),
					ClientLiterals.getLit("startprocess_btncancel") };

			// Empty rather than null, so the question text does not show "null" when there are no
			// arguments.
			String argumentOut = "";
			if (m_commandlineargumentscsv != null)
			{
				argumentOut = m_commandlineargumentscsv;
			}

			if (!m_darkexecution)
			{
				CC_Control invokingNode = null;
				if (getParent() != null)
				{
					invokingNode = getParent().getComponent();
				}
				int n = CC_YesNoDialog.showAndWait(
						ClientLiterals.getLit("startprocess_question").replace(
								"$1$",
								ValueManager.updateCommandLineString(m_commandline)
										+ "\n"
										+ ValueManager.updateCommandLineString(argumentOut)),
						STARTPROCESSElement.this.getPage(),
						invokingNode,
						STARTPROCESSElement.this.getPage().getStyle(),
						STARTPROCESSElement.this.getPage().getFullRootUrlNS());
				// Only dialog result 0 starts the process.
				if (n == 0)
				{
					new StartProcessThread().start();
				}
			}
			else
			{
				new StartProcessThread().start();
			}

		}
	}

	boolean m_darkexecution = false;

	public void setDarkexecution(String p)
	{
		m_darkexecution = ValueManager.decodeBoolean(p, false);
	}

	public String getDarkexecution()
	{
		return m_darkexecution + "";
	}

	String m_commandline;

	public void setCommandline(String value)
	{
		m_commandline = value;
	}

	public String getCommandline()
	{
		return m_commandline;
	}

	String m_commandlineargumentscsv;

	public void setCommandlineargumentscsv(String value)
	{
		m_commandlineargumentscsv = value;
	}

	public String getCommandlineargumentscsv()
	{
		return m_commandlineargumentscsv;
	}

	String m_workingdirectory;

	public void setWorkingdirectory(String value)
	{
		m_workingdirectory = value;
	}

	public String getWorkingdirectory()
	{
		return m_workingdirectory;
	}

	String m_trigger;

	boolean m_changeTrigger;

	public void setTrigger(String p)
	{
		m_trigger = p;
		m_changeTrigger = true;
	}

	public String getTrigger()
	{
		return m_trigger;
	}

	public void applyComponentData()
	{
		super.applyComponentData();

		if (m_changeTrigger)
		{
			m_changeTrigger = false;
			// The flag is cleared whether or not a process starts, so the trigger must be set
			// again to retry. An empty command line never starts anything.
			if (m_trigger != null && m_commandline != null && m_commandline.length() > 0)
			{
				startProcess();
			}
		}

	}

	private void startProcess()
	{
		try
		{
			// Only the confirmation runs through invokeLater. The process itself is started and
			// read on its own thread.
			CCFxUtil.invokeLater( new StartProcessRunner() );
		}
		catch (Throwable t)
		{
			// errors are ignored
		}
	}

	@Override
	public void createComponent()
	{
	}

	@Override
	public CC_Control getComponent()
	{
		return null;
	}
}

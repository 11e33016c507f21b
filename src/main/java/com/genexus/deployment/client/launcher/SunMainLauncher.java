/*
 * Downloads, checks and starts a separate client program from a browser applet. On start,
 * launchGXWS reads the applet parameters: app, server and main names, numbered argument lists and
 * the target VM. Inside a privileged block it then picks a local client directory through
 * getClientDir and normalizes a file-protocol server name. It deletes an installed GXWS.jar that
 * the local APPLICATIONS.INI marks as incompatible or that checkZip finds unreadable, and
 * downloads a fresh copy when none is left. It then builds two argument lists, one in jview style
 * and one in java style, and tries the launcher commands in turn through execute; on non-Windows
 * hosts execute resolves each command with findFileInPath and starts it with ProcessBuilder. The
 * static retValue carries results out of the privileged runnables, and the serverName and
 * GXWSLocation fields are rewritten as the launch proceeds.
 */
package com.genexus.deployment.client.launcher;

import com.genexus.deployment.client.GXWS_DLL;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Applet whose start() drives the whole launch; launchGXWS can also be called with another applet,
 * which then hosts the status label and supplies the parameters.
 */
public class SunMainLauncher extends java.applet.Applet implements ILauncher
{
    /**
     * Runs the task synchronously inside AccessController.doPrivileged, so callers can read
     * results the task stored, such as retValue, right after this returns. An
     * AccessControlException from the task is printed and swallowed: the caller sees no failure
     * and the task's remaining steps are skipped. Other exceptions still propagate to the caller.
     */
    public void executeWithPermissions(final Runnable task)
    {
    	AccessController.doPrivileged(new PrivilegedAction()
 	    {
 	    	public Object run() 
	        {
 	    		try
 	    		{
 	    			task.run();
 	    		}
 	    		catch(AccessControlException e)
 	    		{
 	    			System.out.println("AcccesControlException "+e);
 	    		}
 	    		return null;
 	        }
 	    });
    }	
    
    /**
     * @see java.applet.Applet#start()
     */
    public void start() 
    {
         // The container calls start() each time the applet is started, so a page revisit repeats
         // the full check, download and launch.
         launchGXWS(this);                  
    }

    public void launchGXWS(Applet applet)
    {
        // applet must be set before the first msgWrite, which writes to the applet's status line.
        this.applet = applet;
        lblLauncher.setFont(new Font("Verdana", Font.BOLD, 16));
        this.applet.add(lblLauncher);         
        msgWrite("Loading SunMainLauncher");

        // appName, serverName and mainName are required and checked further down; mainDesc is
        // optional and becomes an empty argument when absent.
        final String appName = this.applet.getParameter("appName");
        serverName = this.applet.getParameter("serverName");
        String mainName = this.applet.getParameter("mainName");
        String mainDesc = this.applet.getParameter("mainDesc");

        Vector GXWSArgs    = new Vector();
        Vector applicationArgs       = new Vector();
        int      count       = 0;
        String    param       = null;
        // UNHIDE only controls the console echo of application arguments; any value other than
        // TRUE, in any case, prints them masked.
        String unhide       = this.applet.getParameter("UNHIDE");
        // Kept in a field because getClientDir reads and may rewrite it, and the launch later
        // passes its final value to the client as a system property.
        GXWSLocation = this.applet.getParameter( "GXWSLocation");              //Getting entity param value
        installInAllUsers  = (this.applet.getParameter("installInAllUsers") != null) && 
                              this.applet.getParameter("installInAllUsers").equalsIgnoreCase("TRUE");
        // Normalizes the VM choice to one of three values: " sun " becomes SUN, while an unknown
        // value or a missing parameter becomes ANY, which tries every launcher command.
        String VM = this.applet.getParameter( "VM");
        if (VM == null)
         {
            VM = "ANY";
         }
        else
         {
             VM = VM.toUpperCase().trim();
             if(! (VM.equals("MICROSOFT") || VM.equals("SUN")))
                VM = "ANY";
         }

        System.out.println("Target Platform: "+ (isWindows?"Windows":"Unix"));
        System.out.println("Appname= "+appName);
        System.out.println("ServerName= "+serverName);
        System.out.println("MainName="+mainName);
        System.out.println("Target VM= "+VM);

        // Unnumbered GXWSArgs or applicationArgs parameters are never read; only the numbered
        // forms below are, so this just warns.
        if ((this.applet.getParameter("GXWSArgs") != null) || (this.applet.getParameter("applicationArgs") != null))
         {
            System.out.println();
            System.out.println("Warning!!!");
            System.out.println("See documentation on how to pass arguments to GXWS: GXWSArgsXX & ApplicationArgsXX");
            beep();
         }
        if (! isWindows && VM.equalsIgnoreCase("MICROSOFT"))
         {
            msgWrite("Cannot launch "+VM+" applications on Unix");
            beep(); beep();
            return;
         }

        // GXWSArgs
        for(count=1;;count++)
        {
            // Numbering starts at 1 and stops at the first missing index, so GXWSArgs1, GXWSArgs2
            // and GXWSArgs4 yield only the first two values.
            param = this.applet.getParameter("GXWSArgs"+count);
            if (param==null) break;
            GXWSArgs.addElement(param);
            System.out.println("GXWS Arg "+count+": "+param);
        }

        for(count=1;;count++)
        {
            // Same stop-at-first-gap rule; each value collected here later gets a "/A:" prefix on
            // the command line.
            param = this.applet.getParameter("applicationArgs"+count);
            if (param==null) break;
            applicationArgs.addElement(param);                       
            System.out.println("ApplicationArgs "+count+": "+((unhide!=null)&&unhide.equalsIgnoreCase("TRUE")?param:"## Hidden ##"));
        }

               
        // This check runs after the argument lists are logged, so a page with missing parameters
        // still shows them in the console before giving up.
        if (appName == null || serverName == null || mainName == null)
        {
            msgWrite("Cannot launch GeneXus Web Start: Missing parameters");
            beep();
            return;
        }

        // Copied into a final local so the anonymous Runnable below can read it.
        final String finalVM       = VM;

        // Everything from here touches the file system, the network or processes, so it runs
        // inside executeWithPermissions; because that call is synchronous, launchGXWS returns only
        // after the whole launch attempt.
        executeWithPermissions(new Runnable(){
            public void run()
            { 

                String gxwsClientPath = null;               
                try
                {
                    // getClientDir may rewrite GXWSLocation; the GXWSLocation property passed to
                    // the client later uses whatever value is left here.
                    gxwsClientPath = getClientDir();
                    // mkdirs does nothing when the directory already exists; its result is not
                    // checked, so a missing directory surfaces later as a download failure.
                    new File(gxwsClientPath).mkdirs(); 
                } 
                catch(Exception e)
                {
                    msgWrite( "ERROR: Cannot get directory %Application Data%" );
                    e.printStackTrace();
                    beep();
                    return;
                }

                // The installed client jar. The steps below may delete it, and whether it still
                // exists afterwards decides whether a download is needed.
                File clientFile = new File(gxwsClientPath + File.separator + "GXWS.jar");

                // First of all, Open the APLICATIONS.INI file to do some checks
                 if (serverName.toUpperCase().startsWith("FILE") )
                 {
                     // Fix possible path problems (ie: FILE://C|/test/..)
                     serverName = serverName.replace( '|', ':' );
                     if ( serverName.toUpperCase().startsWith("FILE:///") )
                          serverName = "file://"+serverName.substring(8);

                     // Fix spaces in path
                     String temp = "";
                     int startIndex = 0;
                     int index = 0;
                     while( ( index = serverName.indexOf( "%20", index ) ) != -1 )
                     {
                          temp = temp + serverName.substring( startIndex, index ) + " ";
                          startIndex = index + 3;
                          index++;
                     }
                     // Appends the tail after the last match, or the whole string when there was
                     // no match.
                     temp = temp + serverName.substring( startIndex );
                     serverName = temp;

                     // Fix Shared Network Drivers serverName
                     // If serverName has no ':' after the protocol, try it as a shared network path
                     if (serverName.indexOf(':',7) == -1)
                     {
                         for (int i=7; i<serverName.length(); i++)
                         {
                             if (Character.isLetterOrDigit(serverName.charAt(i)))
                             {
                                 String temp2 = "\\\\"+serverName.substring(i);
                                 if ( new File(temp2).isDirectory() )
                                 {
                                     serverName = "file://"+temp2;

                                     System.out.println("GXWS has detected that the serverName corresponds to a Shared Network Driver");
                                     System.out.println("GXWS will use '"+serverName+"' as the serverName");
                                 }
                                 break;
                             }
                         }
                     }

                    // Get the ini version of the current installation
                    try
                    {
                        // A missing APPLICATIONS.INI throws FileNotFoundException, an IOException
                        // that the catch below ignores, so a first install skips this check.
                        LineNumberReader lnr = new LineNumberReader( new FileReader(gxwsClientPath + File.separator + "APPLICATIONS.INI") );
                        String line = lnr.readLine();

                        String IniVersion = "1.0.0.1"; // if no field IniVersion is found, treat it as incompatible
                        while( line != null )
                        {
                            if ( line.trim().startsWith("IniVersion") )
                            {
                                IniVersion = line.substring(line.indexOf('=') + 1).trim();
                                break;
                            }
                            line = lnr.readLine();
                        }
                        lnr.close();

                        if ( IniVersion.equalsIgnoreCase("1.0.0.1") )
                        {
                            // Preemptively delete the current GXWS.jar
                            System.out.println();
                            System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is incompatible with the protocol used (FILE)");
                            System.out.println(" therefore it will preemptively delete the currently installed version of GXWS.");

                            // delete reports failure only through its return value; the isFile
                            // check right after detects a jar that could not be removed, and the
                            // launch then stops rather than run the old client.
                            clientFile.delete();

                            if( clientFile.isFile() )
                            {
                                System.out.println("GXWS Launcher could not delete the previous version!");
                                System.out.println("File might be in use. Please restart your PC and try again");
                                msgWrite("Please restart your PC and try again");
                                return ;
                            }
                        }   

                        // Reached whenever the ini was read, whether or not the jar was deleted.
                        beep();
                    }
                    catch(IOException ioe)
                    { // If the ini can't be read, just continue
                    }

                }
                else // serverName is not a file?
                if( serverName.toUpperCase().startsWith("HTTPS") )
                {   // If the file exists, check if we must delete it
                    try
                    {
                        LineNumberReader lnr = new LineNumberReader( new FileReader(gxwsClientPath + File.separator + "APPLICATIONS.INI") );
                        String line = lnr.readLine();
                        String GXWSCurrentVersion  = "";

                        while( line != null )
                        {
                            if ( line.trim().startsWith("GXWSCurrentVersion") )
                            {
                                GXWSCurrentVersion = line.substring(line.indexOf('=')).trim();
                                break;
                            }
                            line = lnr.readLine();
                        }
                        // Without a GXWSCurrentVersion line the version stays empty and the jar is
                        // kept; a non-numeric build throws NumberFormatException, which the broad
                        // catch below ignores, so that jar is kept too.
                        lnr.close();

                        // Builds below 179 are treated as incompatible with HTTPS
                        if ( !GXWSCurrentVersion.equals("") && (new Integer(GXWSCurrentVersion.substring(GXWSCurrentVersion.lastIndexOf('.')+1)).intValue() < 179) )
                         { // GXWS isn't compatible with this serverName (https) so delete the current version
                            System.out.println();
                            System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is incompatible with the protocol used (HTTPS)");
                            System.out.println(" therefore it will preemptively delete the currently installed version of GXWS.");

                            clientFile.delete();

                            if( clientFile.isFile() )
                            {
                                System.out.println("GXWS Launcher could not delete the previous version!");
                                System.out.println("File might be in use. Please restart your PC and try again");
                                msgWrite("Please restart your PC and try again");
                                return ;
                            }                            
                        }
                    }
                    catch(Exception ie)
                    { // If the ini can't be read, just continue
                    }
                }

                // Runs for every protocol, and also for a jar that survived the checks above; a
                // jar that fails checkZip is removed so the download step below replaces it.
                if ( clientFile.isFile() ) // if clientFile exist check for it's integrity
                {
                    try
                    {
                        checkZip(clientFile);        
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();                            
                        System.out.println();
                        System.out.print("GXWS Launcher has detected that the currently installed version of GXWS is corrupted");
                        System.out.println(" therefore it will preemptively delete the file '"+gxwsClientPath + File.separator + "GXWS.jar" + "'");

                        // checkZip may already have deleted the file in its second pass; deleting
                        // again is harmless, and the isFile check below covers both cases.
                        clientFile.delete();

                        beep();

                        if( clientFile.isFile() )
                         {
                            System.out.println("GXWS Launcher could not delete the previous version!");
                            System.out.println("File might be in use. Please restart your PC and try again");
                            msgWrite("Please restart your PC and try again");
                            return ;
                         }
                     }
                }

                // If GXWS.jar local copy is required, download it from server
                if( ! clientFile.isFile() )
                {
                    // Recreated in case the directory was removed since the start of this run.
                    new File(gxwsClientPath).mkdirs();
                    msgWrite( "Retrieving GeneXus Web Start Client..." );                                      
                    try
                    {
                        BufferedInputStream webFileStream = null;

                        if (serverName.toUpperCase().startsWith("FILE"))
                        {
                            webFileStream = new BufferedInputStream (new FileInputStream( new File((serverName+File.separator+"GXWS.jar").substring(7))));
                        }
                        else
                        {                           
                            // For http or https the jar is expected directly under serverName,
                            // e.g. serverName + "/GXWS.jar".
                            URL url = new URL(serverName+"/"+clientFile.getName());                            

                            if (url .getProtocol().toUpperCase().equals("FILE"))
                            {
                                // Fix spaces in path
                                String temp = "";
                                int startIndex = 0;
                                int index = 0;
                                // Same "%20" decoding as for file names above, applied before the
                                // URL is rebuilt.
                                while( ( index = serverName.indexOf( "%20", index ) ) != -1 )
                                {
                                    temp = temp + serverName.substring( startIndex, index ) + " ";
                                    startIndex = index + 3;
                                    index++;
                                }
                                temp = temp + serverName.substring( startIndex );
                                serverName = temp;
                                
                                url = new URL(serverName+"/"+clientFile.getName());
                            }

                            webFileStream = new BufferedInputStream (url.openStream ());                            
                        }

                        // Opening the output stream truncates any existing file at that path.
                        FileOutputStream localFileStream = new FileOutputStream(clientFile);
                        // Copies in 16384-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte buf[] = new byte[CHUNK_SIZE];
                        int numRead;
                        try
                        {
                            while ((numRead = webFileStream.read(buf)) != -1)
                            {                                
                                localFileStream.write(buf, 0, numRead);
                            }
                            webFileStream.close();                            
                            localFileStream.close();
                        }
                        catch (IOException e)
                        {
                            // A failed copy deletes the partial jar, so the next run downloads
                            // again instead of launching a truncated file.
                            msgWrite( "ERROR: " + e );
                            beep();
                            localFileStream.close();
                            clientFile.delete();
                            return ;
                        }
                    }
                    catch(Exception e)
                    {
                        // Catches failures outside the copy loop, such as a malformed URL, a
                        // source that cannot be opened or an output file that cannot be created.
                        msgWrite( "ERROR: " + e );
                        beep();
                        return ;
                    }
                }                 

				String msg ;
    			// The language comes from the user.language system property, with "en" when it is
    			// unset.
    			if (!"ja"
    					.equalsIgnoreCase(System.getProperty("user.language", "en"))) {
    				msg = "Launching GeneXus Web Start Client...";
    			} else {
    				msg = "クライアントGenexus Web Start着手中";
    			}
				msgWrite( msg );
        		// Adds the running JVM's home to the recursive search list that findFileInPath
        		// uses on non-Windows hosts to locate the launcher commands; each launch appends
        		// it again.
        		addRecursiveSearchPath(System.getProperty( "java.home", File.separator ));

                // One element an argument, handed on as it is: no value can split the command line or add to it
                Vector jviewArgs = new Vector();
                Vector javaArgs = new Vector();
                if ( SunMainLauncher.this.GXWSLocation != null )
                {
                	// Both vectors carry the same value, in the jview "/d:" syntax and in the java
                	// "-D" syntax.
                	jviewArgs.addElement("/d:GXWSLocation=" + SunMainLauncher.this.GXWSLocation);
	                javaArgs.addElement("-DGXWSLocation=" + SunMainLauncher.this.GXWSLocation);
                }                  
                // Paired with GXWS.jar, the first element of arglist, this forms the jview class
                // path option, just as "-cp GXWS.jar" does for java.
                jviewArgs.addElement("/cp:p");
                javaArgs.addElement("-cp");
                // Shared tail of both command lines: the jar, the main class, the normalized
                // serverName, appName, mainName and mainDesc, then the GXWSArgs as given, then
                // each application argument with a "/A:" prefix (applicationArgs1=x becomes
                // "/A:x").
                Vector arglist = new Vector(Arrays.asList(new String[]{ "GXWS.jar", "com.genexus.deployment.client.GXWS",
                          serverName, appName, mainName, (mainDesc==null) ? "" : mainDesc }));
                for(Enumeration Eargs = GXWSArgs.elements();Eargs.hasMoreElements();)
                {
                    arglist.addElement(Eargs.nextElement());
                }                                    
                for(Enumeration Eargs = applicationArgs.elements();Eargs.hasMoreElements();)
                {
                    arglist.addElement("/A:"+Eargs.nextElement());
                }
                jviewArgs.addAll(arglist);
                javaArgs.addAll(arglist);

                System.out.println("GXWS Location: "+gxwsClientPath);

                // Each launcher is tried only if the previous one failed
                if (finalVM.equals("ANY"))
                {
                    System.err.println("Launching parameters: "+jviewArgs+"'"); // For debug purposes
                    String errorOnLaunch;
                    // execute returns "" on success, so the && chain stops at the first command
                    // that starts; if all four fail, errorOnLaunch holds the message from java,
                    // the last one tried.
                    if (!( errorOnLaunch = execute("wjview", jviewArgs, gxwsClientPath) ).equals("")
                        && !( errorOnLaunch = execute("jview", jviewArgs, gxwsClientPath) ).equals("")
                        && !( errorOnLaunch = execute("javaw", javaArgs, gxwsClientPath) ).equals("")
                        && !( errorOnLaunch = execute("java", javaArgs, gxwsClientPath) ).equals(""))
                    {
                        msgWrite(errorOnLaunch);
                        beep();
                        return;
                    }
                }

                // These are separate ifs, but finalVM holds exactly one of three values, so only
                // one branch runs.
                if (finalVM.equals("MICROSOFT"))
                {
                    System.err.println("Launching parameters: "+jviewArgs+"'"); // For debug purposes
                    String errorOnLaunch;
                    if (!( errorOnLaunch = execute("wjview", jviewArgs, gxwsClientPath) ).equals("")
                        && !( errorOnLaunch = execute("jview", jviewArgs, gxwsClientPath) ).equals(""))
                    {
                        msgWrite(errorOnLaunch);
                        beep();
                        return;
                    }
                }
                
                if (finalVM.equals("SUN"))
                {
                    System.err.println("Launching parameters: "+javaArgs+"'"); // For debug purposes
                    String errorOnLaunch;
                    if (!( errorOnLaunch = execute("javaw", javaArgs, gxwsClientPath) ).equals("")
                        && !( errorOnLaunch = execute("java", javaArgs, gxwsClientPath) ).equals(""))
                    {
                        msgWrite(errorOnLaunch);
                        beep();
                        return;
                    }                    
                }    

                // If GXWSC was launched, close the browser window
                if (!(applet.getParameter("AutoClose") == null) && applet.getParameter("AutoClose").equalsIgnoreCase("TRUE"))
                {
                    try 
                    {
                        System.err.println("Closing browser window...");

                        // JSObject is looked up by reflection
                        Object browserWindow = Class.forName("netscape.javascript.JSObject").getDeclaredMethod("getWindow",new Class[]{ Applet.class }).invoke(null,new Object[]{applet});
                        Class.forName("netscape.javascript.JSObject").getMethod("eval", new Class[]{ String.class }).invoke(browserWindow, new Object[]{"self.close();"} );
                    }
                    catch (InvocationTargetException e)
                    {
                        System.err.println("Attempt to close explorer window failed: ");
                        // InvocationTargetException wraps whatever getWindow or eval threw;
                        // printing the target shows the real cause.
                        e.getTargetException().printStackTrace();
                    }
                    catch ( java.lang.Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        return;
    }

    /**
     * Returns "" when the process was started and an error message otherwise; callers rely on this
     * to move on to the next command. On Windows the result comes from GXWS_DLL.exec as is.
     */
    private String execute( final String command, final Vector parms, final String directory )
    {
 	   if ( isWindows )
	        return GXWS_DLL.exec( command, parms, directory );
 	   else
       {
 	        executeWithPermissions(new Runnable()  
 	        {
	            public void run()
	            {	          
	                try
	                {
                       String cmd = command;
                       try
                       {
                           // Resolves a bare name such as "javaw" to an absolute path; when it is
                           // not found the bare name is kept, and ProcessBuilder then searches the
                           // process PATH or fails with IOException.
                           cmd = findFileInPath(command);
                       }
                       catch( FileNotFoundException e )
                       {
                            System.out.println( "Warning: '" + e.getMessage() + "' not found" );
                       }

	                   // Copies parms so that inserting the command at index 0 leaves the caller's
	                   // vector, reused by later attempts, untouched.
	                   Vector cmd2 = new Vector( parms );
	                   cmd2.insertElementAt( cmd, 0 );
	                   String[] cmd3  = new String[cmd2.size()];

	                   // Reset after findFileInPath, which leaves the resolved path in this same
	                   // static field; without the reset that path would be returned as if it were
	                   // an error.
	                   retValue =  "" ; // OK	                    
	                   int i=0;
		               System.out.println( "Launcher: '" + cmd + "'" );
		               System.out.println( "Target Directory: " + directory );
                       for( ; i < cmd2.size(); i++ )
	                   {
                           cmd3[i] = (String)cmd2.elementAt(i);
                       }

                       // The client writes to the launcher's console: a pipe that no one reads would stall it once full
                       new ProcessBuilder(cmd3).directory(directory == null ? null : new File(directory)).inheritIO().start();
	                }
	                catch ( java.io.IOException e )
	                {
	                    // The error text becomes the return value; a non-empty message makes the
	                    // caller try the next command.
	                    retValue = e.getMessage();
	                    e.printStackTrace(); 
	                }	           
                }
            });
        	// Valid only because executeWithPermissions ran the runnable synchronously on this
        	// thread.
        	return retValue;
       }
    }

    /**
     * Method parseLine.
     * @param line linea de texto a parsear
     * @param delimeter delimitador
     * @return Vector de lineas parseadas
     */
    public static Vector parseLine(String line, String delimeter)
    {
      // Splits line on any character of delimeter, with empty tokens dropped by StringTokenizer,
      // and rejoins quoted pieces. With ";", the line a;"b;c";d gives [a, "b;c", d], quotes kept.
      // A null line or one with no tokens gives an empty Vector.
      final Vector ret = new Vector();
      if (line == null)
         return ret;

      final StringTokenizer st = new StringTokenizer(line,delimeter,false);
      
      if (!st.hasMoreTokens())
         return ret;

      String tempParam = st.nextToken();
      while (st.hasMoreTokens())
      {
         final String tempParam2 = st.nextToken();
         // A token is still open when it starts with a quote and either lacks a closing quote or
         // is a lone quote character; an open token absorbs the next one, with the delimiter
         // string put back between them.
         if( ! (tempParam.startsWith("\"")  && ( ! tempParam.endsWith("\"") || tempParam.length() == 1 )) )
         {
            ret.addElement(tempParam);
            tempParam = tempParam2;
         }
         else
            tempParam += delimeter + tempParam2;
      }
      // An unterminated quote at the end gets closed: "x;y becomes "x;y".
      if (tempParam.startsWith("\"") && !tempParam.endsWith("\""))
      {
         tempParam += "\"";            
      }
      ret.addElement(tempParam);

      return ret;
    }


  /**
   * Matches any os.name containing "indows" after its first character, case-insensitively:
   * "Windows 10" lowercases to "windows 10", where "indows" sits at index 1. An unset property
   * gives "none" and so false.
   */
  public static boolean isWindows()
  {
      String OS = System.getProperty("os.name", "NONE").toLowerCase();
      return (OS.indexOf("indows") > 0);
  }

  /**
   * Resolution order: an explicit GXWSLocation, trimmed and returned as given; AUTO in any case,
   * read from the registry through GXWS_DLL and stored in the field; otherwise a default under the
   * user's or the all-users application data folder on Windows, or under user.home elsewhere. Must
   * run after launchGXWS has read GXWSLocation and installInAllUsers.
   */
  public String getClientDir()
  {
        if ( GXWSLocation != null ) // not null
        {  
            GXWSLocation=GXWSLocation.trim();
       		if ( GXWSLocation.equalsIgnoreCase(GXWS_AUTO_LOCATION) ) //  is GXWS_AUTO_LOCATION)
        	{ // is AUTO
        		// Do an auto detect
        		try
        		{
					// On a null result or any Throwable the field is cleared, so "AUTO" is never
					// passed on to the client and the default location is used instead.
					String val = GXWS_DLL.getRegistryValue( HKEY_LOCAL_MACHINE, "SOFTWARE\\ARTech\\GeneXus Web Start", "GXWSLocation" );
					if (val!=null)
					{
						GXWSLocation = val;
						System.err.println("GXWS Auto location: \""+GXWSLocation+"\"");
	                    return val;
					}
					else
						GXWSLocation=null;
				}
				catch (Throwable e) 
				{
					GXWSLocation=null;
					e.printStackTrace();
				}
        	 } // is AUTO
        	 else
                 return GXWSLocation; // not null, not AUTO : just report it.
         } // not null

        // If location is not set (or AUTO detection failed):
        // return the default location
        if (isWindows)
        {
            String useALLUSERSPROFILE = "";
            try
            {
                if (installInAllUsers)
                {
                    // When the all-users folder is found, GXWSLocation is set to the folder
                    // returned below, so the client later receives it as a property; the per-user
                    // fallback leaves the field unchanged.
                    useALLUSERSPROFILE = GXWS_DLL.getSpecialDirectory(CSIDL_COMMON_APPDATA);
                    if (useALLUSERSPROFILE == null || useALLUSERSPROFILE.trim().equals(""))
                        useALLUSERSPROFILE = GXWS_DLL.getSpecialDirectory(CSIDL_APPDATA).trim();
                    else
                        GXWSLocation = useALLUSERSPROFILE+File.separator+"GeneXus Web Start";
                }
                else
                    useALLUSERSPROFILE = GXWS_DLL.getSpecialDirectory(CSIDL_APPDATA).trim();
            }
            catch ( java.io.IOException e )
            {
                e.printStackTrace();
                useALLUSERSPROFILE = "";                    
            }

            // Only a drive-letter form passes, e.g. D:\Data with ':' at index 1; an empty value, a
            // one-character value or a UNC path such as \\host\share falls back to drive C:.
            if (useALLUSERSPROFILE.equals("")||(useALLUSERSPROFILE.length()<2)||(useALLUSERSPROFILE.charAt(1)!=':'))
                useALLUSERSPROFILE = "C:";    // if no valid directory, default to drive C:

            return useALLUSERSPROFILE+File.separator+"GeneXus Web Start";
        }
        else  
        {
                // Other hosts use a GXWS subfolder of user.home; installInAllUsers has no effect
                // here.
                return System.getProperty("user.home")+File.separator+"GXWS"+File.separator+"GeneXus Web Start";                
        }
    }

  /**
   * Compares dot-separated versions segment by segment, returning false for a null version and
   * true for a null otherVersion. Within a segment the longer one wins and same-length segments
   * compare as text, so "1.10" is greater than "1.9", while equal versions give false. A dot is
   * appended to both strings so the last segment also ends in a dot.
   */
  public static boolean isGreaterThan( String version, String otherVersion )
  {
  	if ( version == null )
  		return false;
  		
  	if ( otherVersion == null )
  		return true;
  		
  	String A = version+".";
  	String B = otherVersion+".";
  	int v1 = 0;
  	int v2 = 0;
  	
  	int i = version.indexOf('.');
	while ( i != -1 )
	{
		int j = B.indexOf('.', v2);
		if (j==-1)
			return false;
			
		// Every earlier segment matched exactly, so v1 equals v2 here and i - j is the length
		// difference of the current segments; in "1.10" against "1.9" the second segments end at 4
		// and 3, giving 1.
		int n1 = i - j;		
		if ( n1 == 0)
			n1 = A.substring( v1, i ).compareTo( B.substring( v2, j ) );
		
		if ( n1 > 0 )
			return true;
		else if ( n1 < 0 )
			return false;
		
		v1 = i + 1;
		v2 = j + 1;
		i = A.indexOf('.', v1);
	}	
  	
  	return false;
  }

    /**
     * Requires applet to be set; writes the same text to the label, the browser status line and
     * standard output.
     */
    private void msgWrite( final String msg )
    {
        lblLauncher.setText(msg);        
        applet.showStatus(msg);
        System.out.println(msg);
    }
    /**
     * Three beeps per call; most error paths call it once, the Unix check calls it twice.
     */
    private void beep()
    {
         Toolkit.getDefaultToolkit().beep();
         Toolkit.getDefaultToolkit().beep();
         Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Validates in two passes and throws IOException at the first problem: a zero-length file, a
     * stream entry whose data cannot be fully read, or an entry unreadable through ZipFile. Only
     * the second pass deletes the file, truncating it first, so a file whose delete failed is
     * still rejected by the zero-length check next time.
     */
    public static void checkZip( File zipFile ) throws IOException 
    {
         // takes parameter of zip file name to check for validity
        if( zipFile.length() == 0 )
             throw new IOException(zipFile.getName() + " is not a valid JAR file") ;

        // reads every entry of the zip stream, throws IOException if an error occurs while reading file
        java.io.FileInputStream is = new java.io.FileInputStream( zipFile );
        try
        {
            ZipInputStream zin = new ZipInputStream( is );
            DataInputStream in = new DataInputStream( new BufferedInputStream( zin ) );
 
            // iterate through entries in file
            ZipEntry ze;
            while( ( ze = zin.getNextEntry() ) != null )
            {
                // Entries whose size is unknown in the stream (-1) are skipped unread in this
                // pass; the ZipFile pass below reads them using sizes from the central directory.
                if( ze.getSize() < 0L)
                {
                    zin.closeEntry();
                    continue ; // skip, no data
                }
                byte [] bytes=new byte [( int )ze.getSize()] ;
                // readFully throws EOFException when the entry ends before its recorded size,
                // which flags a truncated jar.
                in.readFully(bytes);
                zin.closeEntry();
            }
            zin.close();
            in.close();
        }
        finally
        {
            is.close();
        }

        // loads entire zip file into byte array, throws IOException if an error occurs reading a entry
        ZipFile zf = null ;

        try
        {
            zf = new ZipFile( zipFile );
            // iterate through entries in file
            for (Enumeration e = zf.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry) e.nextElement();
                // The size comes from the central directory; a truncated or damaged archive
                // usually fails in the ZipFile constructor or while reading here.
                byte [] bytes = new byte[(int)ze.getSize() ];
                DataInputStream in = new DataInputStream( new BufferedInputStream(zf.getInputStream(ze)));
                in.readFully(bytes);
                in.close();
            }
            zf.close();
        }
        catch( IOException e)
        {
            // Cleanup the file if the problem is because it's corrupted
           if (zf != null) 
             zf.close();
            
           // Reopening the file for writing truncates it to zero length before the delete.
           java.io.FileOutputStream tmp = new java.io.FileOutputStream(zipFile);
           tmp.write( ( new String( "" ) ).getBytes() );
           tmp.close();
           zipFile.delete();
           
           // Rethrown so the caller also handles the corruption.
           throw e;
        }                
        return ; // successfully validated zip file
    }

    // ============================= File Search methods ==============================
    private static String predefinedSearchPath = "";
    /**
     * System property names, not environment variables; findFileInPath splits their values on ';'
     * and searches each entry.
     */
    private static final String[] searchEnvironmentVars = { "java.home", "java.library.path" };
    /**
     * Starts empty and gains a ";"-prefixed entry on each addRecursiveSearchPath call; the leading
     * ';' does no harm because parseLine drops empty tokens, and duplicate entries are searched
     * again.
     */
    private static String recursiveSearchPaths = "";
    /**
     * Maximum depth of the recursive search; the starting directory counts as depth 1, so with 4
     * the search reaches three levels below each start.
     */
    private static final int RECURSIVE_DEEP = 4;
    private static int recursiveDeepLength = RECURSIVE_DEEP;
    /**
     * Shared result slot for the runnables in execute and findFileInPath; being static, it is
     * shared by every instance, and both methods overwrite it.
     */
    static String retValue = "";

    public static final void addRecursiveSearchPath( String path )
    {
        recursiveSearchPaths = recursiveSearchPaths+";"+path;
    }

    /**
     * Returns the absolute path of the first match, trying in order: iFilename itself relative to
     * the working directory, each predefined entry and its ancestors, each java.home and
     * java.library.path entry and its ancestors, then a depth-limited search below each recursive
     * entry. Throws FileNotFoundException carrying the requested name when nothing matches.
     */
    public String findFileInPath(final String iFilename) throws java.io.IOException
    {
        executeWithPermissions(new Runnable()
        {
            public void run()
            {
                retValue = "";

                File fIn, fOut;

                if ((fIn=new File(iFilename)).exists())
                {  // if aregument is a file name then
                    retValue = fIn.getAbsolutePath();    // return full path of the file
                    return;
                }

                // Filename doesn't have a full path so
                // obtain and try the filename (without path)

                String filename2 = fIn.getName();
                // parse predefinedSearchPath
                Enumeration st = parseLine(predefinedSearchPath, ";").elements();

                // scan every predefined search path
                while (st.hasMoreElements())
                {
                    String auxStr=(String )st.nextElement();
                    // The trailing separator is trimmed so joining with the file name does not
                    // double it.
                    String dirname=auxStr.endsWith(File.separator) ? auxStr.substring(0,auxStr.length()-1) : auxStr;
                    if (dirname != null)
                        do
                        {
                            // Tries the entry and then each parent up to the root: for
                            // /opt/jre/lib and "java" it checks /opt/jre/lib/java, /opt/jre/java,
                            // /opt/java and /java.
                            if ((fOut=new File(dirname+File.separator+filename2)).isFile())
                            {
                                retValue = fOut.getAbsolutePath();
                                return ;
                            }
                        } while ((dirname = new File (dirname).getParent()) != null);
                }
                // environment variables search paths
                for (int y=0; y<searchEnvironmentVars.length; y++)
                {                
                    // A property that is unset gives an empty string and so no entries.
                    st = parseLine(System.getProperty(searchEnvironmentVars[y], ""), ";").elements();

                    // scan every environment variables search paths
                    while (st.hasMoreElements())
                    {
                        String auxStr=(String )st.nextElement();
                        String dirname=auxStr.endsWith(File.separator) ? auxStr.substring(0,auxStr.length()-1) : auxStr;
                        if (dirname != null)
                            do
                            {
                                if ((fOut=new File(dirname+File.separator+filename2)).isFile())
                                {
                                    retValue = fOut.getAbsolutePath();
                                    return ;
                                }
                            } while ((dirname = new File (dirname).getParent()) != null);
                    }                
                }
                // recursive path search paths
                st = parseLine(recursiveSearchPaths, ";").elements();

                // scan every recursive search path
                while (st.hasMoreElements())
                {
                    String s = (String) st.nextElement();
                       System.out.println("RecursiveSearchPath: "+s+" Deep: "+recursiveDeepLength);
                       // Depth-first walk with an explicit stack; each Dupla holds a directory and
                       // its depth.
                       Stack searchStack = new Stack();
                       Dupla D = new Dupla();
                       D.deep = 1;
                       D.name = s;
                       searchStack.addElement(D);
                       while (!searchStack.isEmpty())
                       {
                           D =(Dupla) searchStack.pop();
                           int deep=D.deep;
                           String dirname=D.name;
                           if ((fOut=new File(dirname+File.separator+filename2)).isFile())
                            {
                               retValue = fOut.getAbsolutePath();
                               return ;
                            }
                            // Only directories below the depth limit are expanded: with a limit of
                            // 4, a directory at depth 4 is checked for the file but its
                            // subdirectories are not listed. listFiles returns null for an
                            // unreadable directory, which is then skipped.
                            if ( deep < recursiveDeepLength )
                            {
                                Dupla D2;
	                           File auxF = new File(dirname);
	                           File [] subDirs=null;
        	                    if ((subDirs = auxF.listFiles())!=null)
	                               for (int i=0; i<subDirs.length; i++)
	                                   if (subDirs[i].isDirectory()
	                                    && !auxF.getAbsolutePath().equals(subDirs[i].getAbsolutePath()))
	                                   {
	                                       D2 = new Dupla();
	                                       D2.deep = deep+1;
	                                       D2.name = subDirs[i].getAbsolutePath();                       
	                                       searchStack.push(D2);
	                                   }
	                           }
	                           
                       }	                    
                    }
               }
           });
           // An empty result means no location matched, since a found path is never empty.
           if (retValue.equalsIgnoreCase(""))
                throw new FileNotFoundException(iFilename);  // Not to return original parameter    
                    
           return retValue;
    }

 // Variables definitions
 // -----------------------------------------------------------------------------------------------   
  private boolean isWindows = isWindows();
  /**
   * Added to the applet in launchGXWS; msgWrite replaces its text with each status message.
   */
  private Label lblLauncher = new Label();
  /**
   * Rewritten in place during the launch (pipe to colon, "%20" to spaces, network share form);
   * later steps and the client arguments use the rewritten value.
   */
  private String serverName = "";

  private String GXWSLocation = null;
  
  /**
   * Host applet that supplies the parameters and shows the label; start() sets it to this.
   */
  protected java.applet.Applet applet;
  /**
   * Set from the installInAllUsers parameter, where only TRUE in any case turns it on; only the
   * Windows default location reads it.
   */
  private boolean installInAllUsers = false;
   
  /**
   * Compared case-insensitively with the trimmed GXWSLocation parameter.
   */
  public final static String GXWS_AUTO_LOCATION = "AUTO";
  
  private static final int CSIDL_APPDATA = 0x001A;        // <user name>\Application Data
  private static final int CSIDL_COMMON_APPDATA = 0x0023;        // All Users\Application Data
  
  /**
   * Root key passed to GXWS_DLL.getRegistryValue for the AUTO lookup.
   */
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;
  
 /** Length of buffer for reading jar entries */
 private static final int      CHUNK_SIZE  = 0x4000;
   
	/**
	 * Stack entry for the recursive search, pairing a directory name with its depth, which is 1
	 * for the starting path; as an inner class, each instance holds a reference to the enclosing
	 * launcher.
	 */
	class Dupla
	{
		public int deep;
		public String name;
	   
	} // End of class Dupla
}

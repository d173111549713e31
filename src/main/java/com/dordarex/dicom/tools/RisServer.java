/*
 * Runs a DICOM RIS service provider configured from a Properties set. Parameters come from a file
 * named on the command line (default RisServer.properties in the working directory), fall back to
 * a bundled resource, and must pass PARAM_CHECKS before init stores them in _params. start reads
 * those parameters to set Debug output, initialise the shared Repository, register one handler per
 * service with a DimseRqManager, and build an acceptance policy, listener and Acceptor whose loop
 * runs on a new thread. stop shuts that acceptor down; the thread field doubles as the running
 * flag, so start and stop must alternate.
 */
package com.dordarex.dicom.tools;

import com.garberex.dicom.Debug;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefCEchoSCP;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.SimpleAcceptancePolicy;
import com.dordarex.dicom.tools.risserver.ModalityPPSCreateSCP;
import com.dordarex.dicom.tools.risserver.ModalityPPSSetSCP;
import com.dordarex.dicom.tools.risserver.ModalityWorklistSCP;
import com.dordarex.dicom.tools.risserver.Repository;
import com.dordarex.dicom.tools.risserver.StudyContentNotificationSCP;
import com.dordarex.dicom.util.CheckParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The Main-Class of the dicom Application RisServer.
 */
public final class RisServer
{


    /*
     * Implemented Services:
     * Verification
     * ModalityWorklist
     * ModalityPPS/MPPS
     * StudyContentNotification
     */
    
    // Attributes ----------------------------------------------------
    private File _paramFile = new File("RisServer.properties");
    /**
     * Validated configuration; only init assigns it, so it stays null until some parameter set
     * passes verification, and start and the param getters dereference it.
     */
    private Properties _params;
    /**
     * One repository instance shared by all four service handlers and handed to the GUI through
     * getRepository.
     */
    private Repository _repository = new Repository();
    
    /**
     * Both are non-null only while the server runs: start refuses to run when thread is set, and
     * stop refuses when it is null.
     */
    private Acceptor acceptor = null;
    private Thread thread = null;
    
    // Constants -----------------------------------------------------
    public static final String[] PARAM_NAMES = {
    	"Port"
    	, "CalledTitle" 
    	, "CallingTitles" 
    	, "Verification" 
    	, "ModalityWorklist" 
    	, "ModalityPPS" 
    	, "StudyContentNotification" 
    	, "Repository.Path" 
    	, "MultiThreadTCP" 
    	, "MultiThreadAssoc" 
    	, "QueueRQ" 
    	, "MaxInvoke" 
    	, "MaxPduSize" 
    	, "ARTIM[ms]" 
    	, "Verbose"
    	, "DumpCmdsetIntoDir"
    	, "DumpDatasetIntoDir"
	};
    /**
     * Allowed values for Verbose; start parses the chosen one and assigns it to Debug.DEBUG.
     */
    private static String[] VERBOSE = { "0", "1", "2", "3", "4", "5" };
    
    public static Hashtable PARAM_CHECKS;
    /**
     * Validators keyed by parameter name, used by verifyParams and by the GUI properties panel.
     * Names absent here (CalledTitle, CallingTitles, Repository.Path, both dump directories) are
     * not checked; Port must lie in 100..65535.
     */
    static
    {
        PARAM_CHECKS = new Hashtable();
        PARAM_CHECKS.put("Port", CheckParam.range(100,65535));
        PARAM_CHECKS.put("Verification", CheckParam.bool());
        PARAM_CHECKS.put("ModalityWorklist", CheckParam.bool());
        PARAM_CHECKS.put("ModalityPPS", CheckParam.bool());
        PARAM_CHECKS.put("StudyContentNotification", CheckParam.bool());
        PARAM_CHECKS.put("MultiThreadTCP", CheckParam.bool());
        PARAM_CHECKS.put("MultiThreadAssoc", CheckParam.bool());
        PARAM_CHECKS.put("QueueRQ", CheckParam.bool());
        PARAM_CHECKS.put("MaxInvoke", CheckParam.range(0,65535));
        PARAM_CHECKS.put("MaxPduSize", CheckParam.range(0,65535));
        PARAM_CHECKS.put("ARTIM[ms]", CheckParam.range(0,65535));
        PARAM_CHECKS.put("Verbose", CheckParam.enum_(VERBOSE));
    };
    
    
    // Static Methods ------------------------------------------------
    /**
     * The main entry point for the RisServer application.
     */
    public static void main(String args[]) {

        RisServer server = new RisServer();
                
        // The server starts only if parameters were loaded and verified; otherwise main just
        // returns.
        if (server.parseCmdLine(args))
            server.start();
    }
    public File getParamFile()
    {
    	return this._paramFile;
    }
    public Repository getRepository()
    {
    	return this._repository;
    }

    /**
     * parses the commandline
     */
    public boolean parseCmdLine( String[] args ) 
    {
        // No argument keeps the default file, one argument replaces it, and more prints usage and
        // returns false without loading anything.
        switch(args.length)
        {
            case 0:  
                break;
            case 1: 
                this._paramFile = new File( args[0] ); 
                break;
            default:
                System.out.println( "illformed commandline" );
                System.out.println( "usage: RisServer [<paramPath>]" );
                return false;
        }

        return this.loadParams(); 
        
    } // end of parseCmdLine

    
    /**
     * verifies if the parameters in the given properties are 
     * correct
     */
    private boolean verifyParams( Properties props )
    {
        // Any exception from CheckParam.verify is printed and turned into false, so callers see
        // only pass or fail.
        try
        {
            CheckParam.verify( props, PARAM_CHECKS );
            return true;
        }
        catch( Exception ex )
        {
            Debug.out.println( ex );
            return false;
        }
    } // end of verifyParams

    
    /**
     * loads the parameters from the parameter file, falling back
     * to the bundled defaults if it is missing or invalid
     */
    private boolean loadParams()
    {
        Properties props = new Properties();
        // Fallback taken when the file is missing, unreadable or fails verification. The bundled
        // resource is loaded into the same props object, so its keys overwrite the file's while
        // keys found only in the file remain; init then verifies the merged result again.
        if( !_load(props, this._paramFile) || this.verifyParams(props) == false )
        {
            try
            {
                // Resolved relative to the package of RisServer on the classpath; if the resource
                // is absent the stream is null and the resulting exception reaches the catch
                // below, returning false.
                InputStream in = RisServer.class.getResourceAsStream( "RisServer.properties" );
                try
                {
                    props.load( in );
                }
                finally
                {
                    in.close();
                }
            }
            catch( Exception ex )
            {
                Debug.out.println( ex );
                return false;
            }
        }

        // init takes an array but reads only element 0.
        Properties[] propsArray = new Properties[1];
        propsArray[0] = props;
        return this.init( propsArray );
    } // end of loadParams
    
    public boolean _load( Properties props, File paramFile )
    {
        try
        {
            // A missing file returns false without a message; only read errors are logged.
            if (!paramFile.exists())
            	return false;
            FileInputStream in = new FileInputStream( paramFile );
            try 
            {
                props.load( in );
            }
            finally
            {
                // Closing in finally releases the file handle even when load throws.
                in.close();
            }
            Debug.out.println("Load Properties from " 
                        + paramFile.getPath() );
            return true;
        }
        catch( IOException ex )
        {
            Debug.out.println("Could not load Properties from " 
                        + paramFile.getPath() );
            return false;
        }
    } // end of _load
    
    
    public boolean init( Properties[] propsArray )
    {
        // On failure _params keeps its previous value, so a rejected set never replaces the
        // current one.
        if( !this.verifyParams( propsArray[0] ) )
            return false;
        this._params = propsArray[0];
        return true;
    } // end of init
     
    
    public boolean stop()
    {
        if (this.thread == null)
        {
        	Debug.out.println("server is not running");
        	return false;
        }
        
        try
        {
        	this.acceptor.stop(true);
            Debug.out.println("Stopped RisServer v1.7.25 at "
                    + new GregorianCalendar().getTime());
		    return true;
        }
        catch (Exception ex)
        {
            Debug.out.println(ex);
            return false;
        }
        finally
        {
        	// Cleared in finally even when acceptor.stop throws, so a later start can build a
        	// fresh acceptor.
        	this.thread = null;
        	this.acceptor = null;
        }
    } // end of stop();
    
    public Properties getParams()
    {
        return this._params;
    }
    
    /**
     * Unlike the private loadParams, there is no bundled fallback: a missing file returns false
     * and leaves the current parameters untouched.
     */
    public boolean loadParams( File paramFile )
    {
        Properties props = new Properties();
        if( !this._load(props, paramFile) )
            return false;

        Properties[] propsArray = new Properties[1];
        propsArray[0] = props;
        return this.init( propsArray );
    } // end of loadParams
    
    
    /**
     * Collects the ids of enabled services in fixed order. Example: Verification and ModalityPPS
     * true, the rest false gives tmp {4097,4142,0,0}, i=2, ret {4097,4142}. Capacity 4 matches the
     * four flags, so i cannot overflow it.
     */
    private int[] _asids()
    {
        int[] tmp = new int[4];
        int i=0;
        if( this.getBooleanParam("Verification") )
            tmp[i++] = 4097;
        if( this.getBooleanParam("ModalityWorklist") )
            tmp[i++] = 4141;
        if( this.getBooleanParam("ModalityPPS") )
            tmp[i++] = 4142;
        if( this.getBooleanParam("StudyContentNotification") )
            tmp[i++] = 4099;
        int[] ret = new int[i];
        System.arraycopy(tmp,0,ret,0,i);
        return ret;
    } // end of _asids
    
    
    /**
     * Splits CallingTitles on backslashes: a value A\B yields {"A","B"}, and an empty value yields
     * no tokens and therefore null.
     */
    private String[] _callingTitles()
    {
        StringTokenizer tkn = new StringTokenizer( 
            this._params.getProperty("CallingTitles"), "\\");
        int count = tkn.countTokens();
        if( count == 0 )
            return null;
        String[] names = new String[count];
        for (int i=0;i<count;++i)
            names[i] = tkn.nextToken();
        return names;
    } // end of _callingTitles
    
    
    public void start() {
        if (this.thread != null) 
        {
            Debug.out.println("server is running");
            return;
        }
        // Re-verified here because the GUI can call start directly after parameters were
        // re-initialised.
        if (! this.verifyParams( this._params ) )
            return;

        try {
            Debug.out.println("Start RisServer v1.3.1 at "
                                + new GregorianCalendar().getTime());
            // Echoes every known parameter; unset ones print as null.
            for (int i = 0; i < PARAM_NAMES.length; ++i)
                Debug.out.println(PARAM_NAMES[i] + '='
                                    + this._params.getProperty(PARAM_NAMES[i]));
            Debug.DEBUG = this.getIntParam("Verbose");
            // An empty or absent dump directory becomes null.
            String str = this._params.getProperty("DumpCmdsetIntoDir");
            Debug.dumpCmdsetIntoDir = str != null && str.length() > 0 ? str
                    : null;
            str = this._params.getProperty("DumpDatasetIntoDir");
            Debug.dumpDatasetIntoDir = str != null && str.length() > 0 ? str
                    : null;
            
            
            
            // Initialised before the handlers that share it are created and before the acceptor
            // thread can deliver requests.
            this._repository.init( new File( this._params.getProperty("Repository.Path") ) );
            
            String calledTitle = this._params.getProperty("CalledTitle");
        	int maxInvoke = getIntParam("MaxInvoke");
            int maxPduSize = getIntParam("MaxPduSize");
            int artim = getIntParam("ARTIM[ms]");

           	/* Register:
           	 *  CEchoSCP
           	 *  CFindSCP  - for ModalityWorklist
           	 *  NCreateSCP (Status) - for ModalityPPS
           	 *  NSetSCP (Status) - for ModalityPPS
           	 *  CStoreSCP (Status) - for StudyContentNotification
           	 * */
           	DimseRqManager dimseRqManager = new DimseRqManager();
            // Every handler is registered whatever the enable flags say; those flags reach only
            // the acceptance policy, through _asids.
            dimseRqManager.regCEchoScp("1.2.840.10008.1.1", new DefCEchoSCP());
            dimseRqManager.regCFindScp("1.2.840.10008.5.1.4.31", new ModalityWorklistSCP( this._repository ) );
                                        
            // N-CREATE and N-SET are registered under the same UID, each with its own handler
            // writing to the shared repository.
            dimseRqManager.regNCreateScp("1.2.840.10008.3.1.2.3.3", 
                        new ModalityPPSCreateSCP( this._repository ) );                  
            dimseRqManager.regNSetScp("1.2.840.10008.3.1.2.3.3", 
                        new ModalityPPSSetSCP( this._repository ) );                        
            dimseRqManager.regCStoreScp("1.2.840.10008.1.9", 
                        new StudyContentNotificationSCP( this._repository ) );
            
            


            boolean queueRQ = getBooleanParam("QueueRQ");

            // An empty CalledTitle is passed as null. With QueueRQ false the invoke limit is fixed
            // at 1; with QueueRQ true and MaxInvoke=10 it passes 10.
            SimpleAcceptancePolicy policy = new SimpleAcceptancePolicy(
                    calledTitle.length() == 0 ? null : calledTitle, _callingTitles(),
                    this._asids(), maxPduSize, queueRQ ? maxInvoke : 1, 1);

            DefAcceptorListener acceptorListener = new DefAcceptorListener(
                            getBooleanParam("MultiThreadAssoc"),
                            dimseRqManager, queueRQ, false);
            // ARTIM is applied both to the listener and, below, to the acceptor.
            acceptorListener.setARTIM(artim);


            // Opening the socket throws if the port cannot be bound; the catch prints it and
            // thread stays null, so start can be retried.
            this.acceptor = new Acceptor(
                            new ServerSocket(getIntParam("Port")),
                            getBooleanParam("MultiThreadTCP"),
                            policy,
                            acceptorListener);

            this.acceptor.setARTIM(artim);

            // The acceptor runs on its own thread, so start returns right after launching it.
            this.thread = new Thread(this.acceptor);
            this.thread.start();
            Debug.out.println("Waiting for invocations from clients...");
             
        }
        catch (Exception ex) {
            Debug.out.println(ex);
        }
    } // end of start
    
    /**
     * Case-insensitive match against "true": "TRUE" gives true, while "yes" or a missing key gives
     * false.
     */
    private boolean getBooleanParam( String name )
    {
        String val = this._params.getProperty(name);
        return val == null ? false
                       : "true".compareTo(val.toLowerCase()) == 0;
        
    }
    /**
     * Integer.parseInt throws NumberFormatException on a missing or non-numeric value; inside
     * start that lands in the catch block.
     */
    private int getIntParam( String name )
    {
        return Integer.parseInt( this._params.getProperty(name) );
    }
}

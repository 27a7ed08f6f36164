/*
 * Moves the files under each partner directory of a source root into a matching directory under a
 * target root, renaming them with their position and the total count, then marks each partner
 * directory with an empty _SUCCESS file. The constructor parses command-line options into
 * cmdLineMap and opens the default file system. order then lists partners, filters them by
 * clp.partners, gathers their files through getAllFileStats and applies mkdir, mv and touch. With
 * clp.debug set to true, those three methods only log what they would do.
 */
package com.yahoo.adw.closed_loop.outbound;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class OrderFiles {
	static Logger logger = Logger.getLogger(OrderFiles.class.getName());
	/**
	 * Maps each option name, with every hyphen removed, to its values joined by single spaces.
	 */
	TreeMap<String,String> cmdLineMap=null;
	Configuration fileSystemConfiguration;
	FileSystem fileSystem;
	boolean debug;
	
	public OrderFiles(String[] args) {
		cmdLineMap= new TreeMap<String,String>();
		debug=false;

		if (args == null) {
			logger.fatal("No arg set. Expected arguments: -sourceRoot <>  -targetRoot <> -filterDirs <> -updateFile <>");
		}

		int i=0;
		// Parsing stops at the first token that does not start with '-'. For example, -sourceRoot
		// /a -clp.partners x y gives sourceRoot=/a and clp.partners="x y"; an option with no
		// values maps to the empty string.
		while(i<args.length && args[i].startsWith("-")) {
			String argName=args[i];
			String argValue=new String("");
			argName= argName.replaceAll("-", "");
			
			for (i=i+1;i<args.length && !args[i].startsWith("-"); ++i) {
				if (!argValue.isEmpty()) { argValue += " "; }
				argValue += args[i];
			}
			cmdLineMap.put(argName, argValue);
		}

		// Only sourceRoot and targetRoot are required; other options are looked up where they are
		// used.
		if (cmdLineMap.get("sourceRoot")==null) {
			throw new RuntimeException("sourceRoot is not set!.");
		}

		if (cmdLineMap.get("targetRoot")==null) {
			throw new RuntimeException("targetRoot is not set!.");
		}
		
		if ((cmdLineMap.get("clp.debug")!=null) && cmdLineMap.get("clp.debug").equalsIgnoreCase("TRUE")) {
			debug=true;
		}
		if (debug) {
			logger.info("debug is set");
		}
		
		logger.info("sourceRoot=" + cmdLineMap.get("sourceRoot"));
		logger.info("targetRoot=" + cmdLineMap.get("targetRoot"));

		fileSystemConfiguration=new Configuration();
		try {
			fileSystem = FileSystem.get(fileSystemConfiguration);
		} catch (IOException e) {
			logger.fatal(e);
			throw new RuntimeException(e);
		}
	}

	
	FileStatus[] getAllFileStats(Path path) throws IOException, InterruptedException
	{
		// Expands the glob recursively: directories are descended with a * pattern, and only plain
		// files are returned, as one flat list with nested files in place of their directory.
		FileStatus[] fileStats = fileSystem.globStatus(path);
		ArrayList<FileStatus> returnFileStatusList = new ArrayList<FileStatus>(); 
		FileStatus[] returnArray = new FileStatus[0];
		 
		for(int i=0;i<fileStats.length;++i) {	
		      if (fileStats[i].isDir()) 
		      {
		    	  logger.info("processing directory " + fileStats[i].getPath());
		    	  FileStatus[] subdirFileStats = getAllFileStats(new Path(fileStats[i].getPath(),"*"));
		    	  for(int j=0;j<subdirFileStats.length;j++) 
		    	  {
		    		  returnFileStatusList.add(subdirFileStats[j]);
		    	  }
		      }
		      else if (fileStats[i].isFile())
		      {
		    	  logger.info("processing file " + fileStats[i].getPath());
		    	  returnFileStatusList.add(fileStats[i]);
		      }
		      else
		      {
		    	  logger.info("Encountered neither a file or dir ... " + fileStats[i].getPath());		    	  
		      }
		}
		return returnFileStatusList.toArray(returnArray);
	}

	void order() throws IOException, InterruptedException
	{
		String sourceRoot=cmdLineMap.get("sourceRoot");
		String targetRoot=cmdLineMap.get("targetRoot");
		String validPartners=cmdLineMap.get("clp.partners");

		HashSet<String> partners=new HashSet<String>();
		try {
			// Partners are the immediate subdirectories of sourceRoot; plain files at that level
			// are logged and otherwise left in place.
			FileStatus[] sourceFileStatus=fileSystem.globStatus(new Path(sourceRoot+"/*"));
			if( null == sourceFileStatus || 0 == sourceFileStatus.length) {
				logger.warn("NO files found to rotate.");
				return;
			}

			for(int i=0;i<sourceFileStatus.length;++i) {
				if(sourceFileStatus[i].isDirectory()) {
					logger.info("DIR: " + sourceFileStatus[i].getPath().getName());
					partners.add(sourceFileStatus[i].getPath().getName());
				}
				else {
					logger.info("FILE: " + sourceFileStatus[i].getPath().getName());
				}
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}

		for (String partner : partners) {
			// With clp.partners set, a partner passes when its name is one of that list, separated by
			// commas or spaces.
			if (validPartners!=null && (partner.isEmpty() || !Arrays.asList(validPartners.split("[,\\s]+")).contains(partner)))
			{
				logger.info("IGNORED: " + partner);
				continue;
			}
			logger.info("VALID Partner: " + partner);
			
			// Files from nested subdirectories are flattened into the single target partner
			// directory.
			FileStatus[] sourceFileStatus= getAllFileStats(new Path(sourceRoot + "/" + partner + "/*"));
			if (null != sourceFileStatus) {
				mkdir(new Path(targetRoot + "/" + partner));
				// totalFiles counts every file found, including names skipped below for their
				// shape, so the numbering can have gaps.
				int totalFiles = sourceFileStatus.length;
				for( int fileCount=0; fileCount<totalFiles; ++fileCount)
				{
					String partFile = sourceFileStatus[fileCount].getPath().getName();
					String[] fileSuffix = partFile.split("\\.");
					// Only names with exactly one dot are renamed: the part before the first '-',
					// then the 1-based position and the total. For example, part-00003.gz at
					// position 2 of 5 becomes part_2_5.gz. Other names stay in the source.
					if( 2 == fileSuffix.length )
					{
						String[] fileParts = fileSuffix[0].split("-");
						String newName = fileParts[0] + "_" + (fileCount+1) + "_" + totalFiles + "." + fileSuffix[1];
						mv(sourceFileStatus[fileCount].getPath(),
								new Path(targetRoot + "/" + partner + "/" + newName));
					}
					else
					{
						System.err.println("Insufficient length = " + fileSuffix.length);
					}
				}
			}
			else {
				logger.warn("NO files found for partner " + partner);
			}
			// The marker is written after all moves for the partner, whether or not any file was
			// moved.
			String successFile = targetRoot + "/" + partner + "/_SUCCESS";
			touch(new Path(successFile));
		}
	}

	void mkdir(Path newPath) throws IOException, FileNotFoundException, InterruptedException {
		// Existing directories are left alone, so a rerun does not fail here.
		if (fileSystem.exists(newPath)) {
			return;			
		}
		logger.info("mkdir " + newPath);
		if (!debug) {
			fileSystem.mkdirs(newPath);
		}
	}

	void mv(Path oldPath,Path newPath) throws IOException, FileNotFoundException, InterruptedException {
		boolean exist = fileSystem.exists(newPath);
		logger.info("mv " + oldPath + "  " + newPath );
		if (!debug) {
			// A false return from rename becomes an IOException, which stops the run at the first
			// failed move.
			if (!fileSystem.rename(oldPath,newPath)) {
				throw new IOException("cannot move " + oldPath + " to " + newPath);
			}
		}
	}

	void touch(Path path) throws IOException, FileNotFoundException, InterruptedException {
		// Creates an empty file only when none exists; an existing marker is kept as it is.
		if (!fileSystem.exists(path)) {
			logger.info("touch " + path);
			if (!debug) {
				FSDataOutputStream fs = fileSystem.create(path);
				fs.close();
			}
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException, Exception {
		// I/O and interruption failures are logged as fatal and rethrown, so the process ends with
		// an error.
		try {
			OrderFiles orderFiles = new OrderFiles(args);
			orderFiles.order();
		} catch (IOException ex) {
			logger.fatal(ex);
			throw ex;
		} catch (InterruptedException ex) {
			logger.fatal(ex);
			throw ex;
		}
	}
}

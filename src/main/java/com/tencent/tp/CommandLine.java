/*
 * Command-line entry point that scans every argument, in any order, for a subcommand word and
 * --key=value options. It then runs AABTool.extract or AABTool.patch and ends the process with
 * exit code 0 on success or -1 otherwise.
 */
package com.tencent.tp;

public class CommandLine {
	private static final String version = "1.0.2";

	private static void printUsage() {
		System.out.println("Usage:\n" +
				"\t Extract apk: aabtool extract --input=<aab-file> --output=<apk-file> --apks=<apks-file>\n"+
				"\tPatch aab: aabtool patch --apk=<apk-file> --aab=<aab-file> --output=<output-aabfile>");
	}
	
	public static final void main(String[] args) {
		System.out.println("aabtool version:"+version);
		String specifiedCommand = null;
		String inputFilePath = null;
		String outputFilePath = null;
		String apksPath = null;
		String apkPath = null;
		String aabPath = null;
		// Unlike the other options this defaults to an empty string, not null, and is passed to
		// extract as given.
		String assetFilterPath = "";
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			
			// Every argument is tested against all checks, so a later subcommand word or repeated
			// option overwrites an earlier one.
			if (arg.equals("extract") || arg.equals("patch")) {
				specifiedCommand = arg;
			}
			if (arg.startsWith("--input=")) {
				inputFilePath = arg.substring("--input=".length());
			}
			if (arg.startsWith("--output=")) {
				outputFilePath = arg.substring("--output=".length());
			}
			if (arg.startsWith("--apks=")) {
				apksPath = arg.substring("--apks=".length());
			}

			// "--apks=" does not match this prefix because its sixth character is 's', not '=',
			// so the two options stay separate.
			if (arg.startsWith("--apk=")) {
				apkPath = arg.substring("--apk=".length());
			}
			if (arg.startsWith("--aab=")) {
				aabPath = arg.substring("--aab=".length());
			}
			if (arg.startsWith("--assetfilter=")) {
				assetFilterPath = arg.substring("--assetfilter=".length());
			}

		}
		
		if (specifiedCommand == null) {
			printUsage();
			System.out.println("subcommand null");
			System.exit(-1);
		}
		
		try {

			// Extract needs input, output and apks. If any is missing, usage is printed and the
			// process exits with -1.
			if ( specifiedCommand.equals("extract") ) {
			    AABTool tool = new AABTool();
				if (inputFilePath == null || outputFilePath == null ||apksPath==null ) {
					printUsage();
					System.exit(-1);				
				}
				boolean ret = tool.extract(inputFilePath,outputFilePath,apksPath,assetFilterPath);
				if ( !ret ) {
					System.exit(-1);
				}
			} else if ( specifiedCommand.equals("patch") ){
				AABTool tool = new AABTool();
				// Patch needs aab, apk and output. The "aabpath null" message is printed whichever
				// of them is missing.
				if (aabPath == null || apkPath == null || outputFilePath==null ) {
					System.out.println("aabpath null");
					printUsage();
					System.exit(-1);
				}
				boolean ret = tool.patch(aabPath, apkPath, outputFilePath);
				if ( !ret ){
					System.out.println("patch failed!");
					System.exit(-1);
				}
			} else {
				System.exit(-1);
			}
		}
		catch(Exception e)
		{
			System.exit(-1);
		}
		System.out.print("Done.");
		System.exit(0);
	}
}

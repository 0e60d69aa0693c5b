package com.ibm.voice.server.amt;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a fix.
 * Each fix has the following meta data about it:
 * <ul>
 * <li>id - A unique identifier for the fix</li>
 * <li>buildDate - The date this fix was built (published)</li>
 * <li>requiredFixes - The list of other fixes required for this fix to be installed</li>
 * <li>sourceVersions - The list of versions of WVS that this fix could be installed over</li>
 * <li>files - Not just the list of files this fix replaces but all the files included in the fix itself</li>
 * <li>installDate - The date this fix was installed</li>
 * </ul>
 *
 */
public class Fix{

	private String id;
	private Date buildDate;
	private Set<String> requiredFixes;
	private Set<String> sourceVersions;
	private Set<String> files;
	private Date installDate; //Defaults to the epoch if not given
	
	
	/**
	 * The five-argument constructor validates the arguments first. The epoch default is then
	 * replaced by the given install date, stored as given.
	 */
	public Fix(String id, Date buildDate, Set<String> requiredFixes,
			Set<String> sourceVersions, Set<String> files,Date installDate) {
		this(id, buildDate, requiredFixes,
				sourceVersions, files);
		this.installDate = installDate;
	}
	

	public Fix(String id, Date buildDate, Set<String> requiredFixes,
			Set<String> sourceVersions, Set<String> files) {
		super();
		// Validation runs before any field is set, so a rejected fix fails with
		// IllegalArgumentException. Required fixes are not checked because null is accepted.
		verifyArguments(id,buildDate,sourceVersions,files);
		this.id = id;
		this.buildDate = buildDate;
		// A null set becomes empty, so hasPrerequisites and isPrerequisite never see null.
		if(null==requiredFixes){
			this.requiredFixes = new HashSet<String>();
		}else {
		this.requiredFixes = requiredFixes;
		}
		// The sets are stored by reference and returned by the getters, so later changes made by
		// the caller show in this fix.
		this.sourceVersions = sourceVersions;
		this.files = files;
		// With the epoch as the install date, a fix with no install date sorts before every
		// installed fix under INSTALL_DATE_COMPARATOR.
		this.installDate= new Date(0);
	}


	private void verifyArguments(String id,Date buildDate,Set<String> sourceVersions,Set<String> files) {
		// An empty ID is rejected, but an ID made only of whitespace is accepted.
		if(null == id || id.equals("")){
			throw new IllegalArgumentException("Missing fix ID");
		}
		if(null == buildDate){
			throw new IllegalArgumentException("Missing build date");
		}
		if(null==sourceVersions || sourceVersions.isEmpty()){
			throw new IllegalArgumentException("Missing source versions");
		}
		if(null==files || files.isEmpty()){
			throw new IllegalArgumentException("Missing files");
		}
	}
	
	
	public String getId() {
		return id;
	}
	public Date getBuildDate() {
		return buildDate;
	}
	public Set<String> getRequiredFixes() {
		return requiredFixes;
	}
	public Set<String> getSourceVersions() {
		return sourceVersions;
	}
	public Set<String> getFiles() {
		return files;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}
	
	/**
	 * Determines if the fix has fixes required to be installed before it.
	 * @return true if there are fixes required for this fix to be installed.
	 */
	public boolean hasPrerequisites(){
		return !this.requiredFixes.isEmpty();
	}

	/**
	 * This method checks if a given fix is a prerequisite to this fix.
	 * @param fix - The given fix.
	 * @return true if this given fix is a prerequisite to this fix.
	 */
	public boolean isPrerequisite(Fix fix){
		// The match is by ID only; the other fix's contents are not compared.
		return this.getRequiredFixes().contains(fix.getId()); 
	}
	
	/**
	 * Determines if this fix has file(s) in common with a given fix. This
	 * situation should be checked before installing a given fix, so it
	 * doesn't replace newer files.
	 * @param fix - The given fix.
	 * @return true if this fix has file(s) in common with the given fix.
	 */
	public boolean hasCommonFilesWith(Fix fix){
		return !commonFilesWith(fix).isEmpty();
	}

	/**
	 * This method give a set of files that this fix has in common with
	 * a given fix. This situation should be checked before installing a given
	 * fix, so it doesn't replace newer files. 
	 * @param fix - The given fix.
	 * @return A set of file names that this fix has in common with the given fix.
	 */
	public Set<String> commonFilesWith(Fix fix){
		// Works on a copy so that retainAll does not shrink this fix's own files. For example,
		// {a,b} and {b,c} give {b}.
		Set<String> filesInCommon = new HashSet<String>(this.getFiles());
		filesInCommon.retainAll(fix.getFiles());
		return filesInCommon;		
	}
	
	@Override
	public boolean equals(Object obj) {
		if(null==obj || !(obj instanceof Fix)){
			return false;
		}
		Fix fix = (Fix)obj;
		// Equality compares every field except the install date. hashCode uses only the ID, which
		// stays consistent because equal fixes have equal IDs.
		return id.equals(fix.id) &&
			   buildDate.equals(fix.buildDate) &&
			   requiredFixes.equals(fix.requiredFixes) &&
			   sourceVersions.equals(fix.sourceVersions) &&
			   files.equals(fix.files);
	}
	
	@Override
	public int hashCode() {
		// The ID uniquely identifies the fix
		return id.hashCode();
	}
	
	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append("[Fix: ");
			str.append("[Fix ID: ").append(this.getId()).append("]");
			str.append(" [Build Date: ");
			// The build date is formatted with the XML date format as it stands when this runs.
			String date_format = AMTProperties.get(AMTProperties.XML_DATE_FORMAT);
			str.append(Util.stringFromDate(this.getBuildDate(),date_format)).append("]");
			str.append(" [Required Fixes:");
				for(String file:this.getRequiredFixes()){
					str.append(" [").append(file).append("]");
				}
			str.append("]");
			str.append(" [Allowed Versions:");
				for(String file:this.getSourceVersions()){
					str.append(" [").append(file).append("]");
				}
			str.append("]");
			str.append(" [Files:");
				for(String file:this.getFiles()){
					str.append(" ").append(file.toString());
				}
			str.append("]");
		str.append("]");
		return str.toString();
	}
}

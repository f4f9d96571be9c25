/*
 * Keeps a per-project record of build output files and, after each workspace build, sends one
 * analytics record for every output file that is new or was rewritten. At startup the shared
 * instance scans every workspace project. The pre-build listener stores a start time, and the
 * post-build listener subtracts it to get the duration. For each changed project with the MCU
 * nature, the post-build listener rescans that project and compares the result with the stored
 * set. Only differences that carry a build configuration are reported, and the stored set is then
 * replaced by the fresh scan.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectLanguageEnum;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.mcu.analytics.MCUAnalyticsPlugin;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalyticsUtils;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities.BuildType;
import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.ITargetObject;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IStartup;

/**
 * Loaded by the workbench as a startup extension; the static instance, not the extension object,
 * owns the shared binary map.
 */
@SuppressWarnings("restriction")
public class BuildAnalytics implements IStartup {

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static BuildAnalytics instance;
	
	/**
	 * Wall-clock milliseconds of the latest PRE_BUILD event; stays 0 until the first one arrives.
	 */
	private long buildStartTime;

	/**
	 * For each project, the output files seen at the last scan; entries compare by file and
	 * modification stamp, so a rebuilt file counts as a new entry.
	 */
	private Map<IProject, Set<BinaryFile>> binaryMap;

	@Override
	public void earlyStartup() {
		// Forces the initial workspace scan before any build runs, so the first build has a
		// baseline to compare with.
		getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls create one instance, and the map is filled
	 * before the instance is returned.
	 */
	public static synchronized BuildAnalytics getInstance() {
		if (instance == null) {
			instance = new BuildAnalytics();
			instance.binaryMap = new HashMap<>();
			// A null project makes looksForBinaries scan every project in the workspace.
			instance.binaryMap.putAll(instance.looksForBinaries(null));
		}
		return instance;
	}

	/**
	 * Returns a new map and does not touch the field; every scanned project gets a key, even when
	 * its file set is empty, which lets callers call get(project) without a null check.
	 */
	private Map<IProject, Set<BinaryFile>> looksForBinaries(IProject project) {
		Map<IProject, Set<BinaryFile>> binaryMap = new HashMap<>();
		if (project == null) {
			for (IProject workspaceProject : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (!binaryMap.containsKey(workspaceProject)) {
					binaryMap.put(workspaceProject, new HashSet<>());
				}				
				binaryMap.get(workspaceProject).addAll(this.getBinaryFiles(workspaceProject));
			}
		} else {
			if (!binaryMap.containsKey(project)) {
				binaryMap.put(project, new HashSet<>());
			}
			binaryMap.get(project).addAll(this.getBinaryFiles(project));
		}
		return binaryMap;
	}
	
	public BuildAnalytics(){

		// Every constructed instance registers its own pair of listeners with the workspace.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(preBuildListener, IResourceChangeEvent.PRE_BUILD);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(postBuildListener, IResourceChangeEvent.POST_BUILD);		
		
	}
	
	private IResourceChangeListener preBuildListener = new IResourceChangeListener() {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			BuildAnalytics.this.buildStartTime = (new Date()).getTime();
		}
	};
	
	private IResourceChangeListener postBuildListener = new IResourceChangeListener() {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {			
			// A null delta reports no changed resources, so there is nothing to compare.
			IResourceDelta delta = event.getDelta();
			if (delta == null) {
				return;
			}
			for (IProject project : findProjects(delta)) {
				if (project == null) {
					continue;
				}
				try {
					// Projects without the MCU nature, or whose natures cannot be read, are
					// skipped without any report.
					if (!ProjectUtilities.hasProjectNature(project, "com.st.stm32cube.ide.mcu.MCUProjectNature")){
						continue;
					}
				} catch (final CoreException e) {
					continue;
				}
				
				// The binary map is held by the shared instance, not necessarily by this listener's owner
				Set<BinaryFile> previousProjectBinaries = new HashSet<>();
				if (BuildAnalytics.getInstance().binaryMap.containsKey(project)) {
					previousProjectBinaries.addAll(BuildAnalytics.instance.binaryMap.get(project));
				}
				Set<BinaryFile> currentProjectBinaries = new HashSet<>();
				// looksForBinaries always adds a key for the project it scans, so this get does
				// not return null.
				currentProjectBinaries.addAll(BuildAnalytics.this.looksForBinaries(project).get(project));
				// Example: previous {A@5, B@7}, current {A@5, B@9, C@2} gives updated {B@9, C@2},
				// so the rebuilt B and the new C are reported and the unchanged A is not.
				Set<BinaryFile> updatedProjectBinaries = new HashSet<>();
				if (currentProjectBinaries != null) {
					updatedProjectBinaries.addAll(currentProjectBinaries);
				}
				
				// Remove previous binaries file which is equal to new binary (eg. same name and same timestamp)
				updatedProjectBinaries.removeAll(previousProjectBinaries);
				
				// Update binary file map
				if(!BuildAnalytics.instance.binaryMap.containsKey(project)){
					BuildAnalytics.instance.binaryMap.put(project, new HashSet<>());
				}
				// The stored set is replaced, not merged, so the next build compares against this
				// scan and deleted files drop out.
				BuildAnalytics.instance.binaryMap.get(project).clear();
				if (currentProjectBinaries != null) {				
					BuildAnalytics.instance.binaryMap.get(project).addAll(currentProjectBinaries);
				}

				// Send info
				for (BinaryFile updatedBinaryFile : updatedProjectBinaries) {
					if (updatedBinaryFile.getFile() == null || !updatedBinaryFile.getFile().exists()) {
						continue;
					}
					try {
						// Files found only through the C model containers carry no configuration,
						// so they are never reported.
						if (updatedBinaryFile.getConfig() == null) {
							continue;
						}
						
						// Get info						
						IConfiguration config = updatedBinaryFile.getConfig();
						IToolChainInfo toolChain = ToolChainHelper.getToolChainInfo(config);
						boolean isExe = toolChain.getMcuConfigExeDebugId().equals(config.getBaseId()) || toolChain.getMcuConfigExeReleaseId().equals(config.getBaseId()); 
						boolean isLib = toolChain.getMcuConfigLibDebugId().equals(config.getBaseId()) || toolChain.getMcuConfigLibReleaseId().equals(config.getBaseId());
						// Null when the base id matches both or neither of the executable and
						// library ids, which leaves the artifact-type key out.
						BuildType buildType = isExe != isLib ? ( isExe ? BuildType.Executable : BuildType.StaticLibrary ) : null ;
						boolean isDebugConfig = toolChain.getMcuConfigExeDebugId().equals(config.getBaseId()) || toolChain.getMcuConfigLibDebugId().equals(config.getBaseId());
						boolean isReleaseConfig = toolChain.getMcuConfigExeReleaseId().equals(config.getBaseId()) || toolChain.getMcuConfigLibReleaseId().equals(config.getBaseId());
						// Boxed so that a configuration that is neither the debug nor the release
						// id yields null, which omits the config key.
						Boolean isDebug = isDebugConfig != isReleaseConfig ? isDebugConfig : null;
						ProjectLanguageEnum language = ProjectUtilities.getProjectLanguage(project);
						ITargetObject targetObject = BuildSetupUtilities.getBoard(updatedBinaryFile.getConfig());
						// A missing or generic board falls back to the MCU as the reported target.
						if(targetObject == null || ((Board)targetObject).isGeneric()) {
							targetObject = BuildSetupUtilities.getMcu(updatedBinaryFile.getConfig());							
						}
						
						// Send data
						String optimization = BuildSetupUtilities.getOptimization(updatedBinaryFile.getConfig());
						// Seconds since the workspace PRE_BUILD, truncated; for example, 95,400 ms
						// gives 95. It covers the whole build, not only this project.
						long timeSpent = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - buildStartTime);
						String dialect = BuildSetupUtilities.getDialect(updatedBinaryFile.getConfig());
						Map<String, String> dataCollectionMap = new HashMap<>();
						dataCollectionMap.put("CubeIDE_build_duration", Long.toString(timeSpent));
						dataCollectionMap.put("CubeIDE_build_duration_range", MCUAnalyticsUtils.getDurationRangeValue(timeSpent, TimeUnit.SECONDS, TimeUnit.MINUTES));
						if (isDebug != null) {
							dataCollectionMap.put("CubeIDE_build_config", MCUAnalyticsUtils.format(isDebug ? "Debug" : "Release"));
						}
						if (optimization != null) {
							// The greedy \S+ runs to the last dot before any whitespace, so
							// "gnu.c.opt.o2" becomes "o2".
							dataCollectionMap.put("CubeIDE_build_optimizationLevel", MCUAnalyticsUtils.format(optimization.replaceFirst("\\S+\\.", "")));
						}
						if (buildType != null) {
							dataCollectionMap.put("CubeIDE_build_artifactType", MCUAnalyticsUtils.format(buildType.toString()));
						}
						if (toolChain != null) {
							dataCollectionMap.put("CubeIDE_build_toolchainName", toolChain.getName());
						}
						if (toolChain != null) {
							dataCollectionMap.put("CubeIDE_build_toolchainVersion", toolChain.getName() + " / " + toolChain.getVersion());
						}
						if (language != null) {
							dataCollectionMap.put("CubeIDE_build_language", MCUAnalyticsUtils.format(language.toString()));
						}
						if (dialect != null) {
							dataCollectionMap.put("CubeIDE_buildDialect", MCUAnalyticsUtils.format(dialect.replaceFirst("\\S+\\.", "")));
						}
						if (BuildSetupUtilities.isParallelBuildEnabled(updatedBinaryFile.getConfig())) {
							// The key with a null value serves as a flag that parallel build is
							// on.
							dataCollectionMap.put("CubeIDE_buildParallelEnabled", null);
						}
						if (targetObject != null) {
							dataCollectionMap.put("CubeIDE_targetDevice", targetObject.getName());
						}
						// One send for each changed file, so a project with two rebuilt artifacts
						// sends twice.
						MCUAnalytics.sendAnalyticsData(project, dataCollectionMap);
						
					} catch (Exception e) {
						// A failure on one file is logged, and the remaining files are still
						// processed.
						MCULoggerPlugin.logException(MCUAnalyticsPlugin.getUniqueIdentifier(), e);
					}
				}
			}
		}
	};
	
   /**
    * Walks the delta tree recursively and collects the project of each affected resource; the set
    * removes duplicates when many files share a project.
    */
   private static Set<IProject> findProjects(IResourceDelta delta) {
	     Set<IProject> projects = new HashSet<>();
	     if (delta == null) {
	         return projects;
	     }
	     IResource res = delta.getResource();
	     if (res != null) {
	    	 IProject proj = res.getProject();   	 
	    	 if (proj != null) {
	    		 projects.add(proj);
	    	 }
	     }
	     IResourceDelta[] children = delta.getAffectedChildren();
	     if (children != null) {
	    	 for (IResourceDelta childDelta : children) {
	    		 projects.addAll(findProjects(childDelta));
	    	 }
	     } else {
	    	 return projects;
	     }
	     return projects;		
   }

	private Set<BinaryFile> getBinaryFiles(IProject project) {
		Set<BinaryFile> binaryFiles = new HashSet<>();
		if (project == null) {
			return binaryFiles;
		}
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return binaryFiles;
		}
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			try {
				// Builds the absolute artifact path from macros in the configuration context; if a
				// macro cannot be resolved, that configuration is skipped.
				String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue("${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", " ", IBuildMacroProvider.CONTEXT_CONFIGURATION, config);
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(realFileName);
				// Maps the absolute path back to a workspace file; the result is null when the
				// path lies outside the workspace.
				IFile file = workspace.getRoot().getFileForLocation(location);
				if (file != null && file.exists()) {
					binaryFiles.add(new BinaryFile(file, config));
				}
			} catch (BuildMacroException e) {
			}
		}
		// Adds the binaries and archives that the C model recognises. Equality ignores the
		// configuration, and HashSet.add keeps an existing equal element, so the
		// configuration-bearing entry added above is the one retained.
		ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
		if (cProject == null) {
			return binaryFiles;
		}
		try {
			binaryFiles.addAll(getFiles(cProject.getBinaryContainer()));
		} catch (CModelException e) {
		}
		try {
			binaryFiles.addAll(getFiles(cProject.getArchiveContainer()));
		} catch (CModelException e) {
		}
		return binaryFiles;
	}

	/**
	 * Wraps each binary in the container as a configuration-less entry; a model error leaves
	 * whatever had been collected up to that point.
	 */
	private Set<BinaryFile> getFiles(IBinaryContainer container) {
		Set<BinaryFile> binaryFiles = new HashSet<>();
		try {
			IBinary[] binaries = container.getBinaries();
			if (binaries == null) {
				return binaryFiles;
			}
			for (IBinary binary : binaries) {
				binaryFiles.add(new BinaryFile(getFile(binary)));
			}
		} catch (CModelException e) {
		}
		return binaryFiles;
	}

	/**
	 * Same as the binary variant, but for static-library archives.
	 */
	private Set<BinaryFile> getFiles(IArchiveContainer container) {
		Set<BinaryFile> binaryFiles = new HashSet<>();
		try {
			IArchive[] binaries = container.getArchives();
			if (binaries == null) {
				return binaryFiles;
			}
			for (IArchive binary : binaries) {
				binaryFiles.add(new BinaryFile(getFile(binary)));
			}
		} catch (CModelException e) {
		}
		return binaryFiles;
	}

	/**
	 * Returns null for elements whose resource is not a file, such as folders.
	 */
	private IFile getFile(ICElement element) {
		IResource res = element.getResource();
		if (res instanceof IFile) {
			return (IFile) res;
		}
		return null;
	}

	/**
	 * Identity is the workspace file plus its modification stamp; the configuration rides along
	 * and does not affect equality.
	 */
	private class BinaryFile {

		private IFile file;
		private IConfiguration config;
		/**
		 * Captured at construction; the stamp changes each time the file is written, so before and
		 * after a rebuild the two entries compare unequal.
		 */
		private long timeStamp;

		@SuppressWarnings("unused")
		private BinaryFile() {
		}

		public BinaryFile(IFile file) {
			this.file = file;
			this.config = null;
			this.timeStamp = file.getModificationStamp();
		}
		
		public BinaryFile(IFile file, IConfiguration config) {
			this.file = file;
			this.config = config;
			this.timeStamp = file.getModificationStamp();
		}	
		
		public IFile getFile() {
			return file;
		}
		
		public IConfiguration getConfig() {
			return config;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the file's location, which agrees with equals because equal workspace files
			// share a location.
			result = prime * result + ((file == null) ? 0 : file.getLocation().toFile().hashCode());
			// Folds the 64-bit stamp into 32 bits by XOR of its high and low halves.
			result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BinaryFile other = (BinaryFile) obj;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			if (timeStamp != other.timeStamp)
				return false;
			return true;
		}
		
	}
	
}

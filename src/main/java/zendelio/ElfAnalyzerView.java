/*
 * An Eclipse view that shows memory regions and memory details of a build artifact (an elf or map
 * file) for whatever the user is working on. Selections from the project explorer and the C
 * editor, and post-build workspace changes, are each mapped to an IFile through the getFile
 * overloads. inputChanged then builds a BuildData with an elf provider and a map provider,
 * computes it, and posts the results to two composites on the UI thread. The current buildData,
 * the pin flag fHandleSelectionChanged and one ByteFormatter are shared by all these paths, and
 * both composites use that formatter. createPartControl creates the widgets before it registers
 * the listeners that update them.
 */
package zendelio;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemDetailsComposite;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemUsageComposite;

import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.BuildDataProviderMap;

import java.text.DecimalFormat;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class ElfAnalyzerView  extends ViewPart implements ISelectionListener, IResourceChangeListener {

    /**
     * Turns byte counts into display strings for the composites; its mode is switched through
     * setShowState.
     */
    public static class ByteFormatter {
        
        /**
         * HUMAN and DEFAULT are handled alike, both falling to the default branch of format.
         */
        public enum ShowState { HUMAN, BYTES, HEX, DEFAULT };
        ShowState State = ShowState.DEFAULT; 
        
        private final DecimalFormat numberFormat = new DecimalFormat("##.## KB");
        public void setShowState(ShowState state) {
            State = state;
        }
        /**
         * Examples: BYTES 1536 gives "1536"; HEX -255 gives "-0xff"; default 1000 gives "1000 B"
         * and 1536 gives "1.5 KB".
         */
        public String format(long value) {
            switch (State) {
            case BYTES:
                return Long.toString(value);
            case HEX:
                if (value < 0) {
                    return String.format("-0x%x", Math.abs(value));
                }
                return String.format("0x%x", value);
            // Below 1024 in magnitude the raw count is shown in bytes; otherwise it is divided by
            // 1024 and shown with up to two decimals.
            default: if (Math.abs(value) < 1024) {
                return value + " " + "B";
            } else {
                float kbVal = ((float) value) / 1024;
                return numberFormat.format(kbVal);
            }
            }
        }
    }

    /**
     * Lock that makes inputChanged calls run one at a time, whether they come from background
     * threads or the UI thread.
     */
    private Object fInputChangedSyncObj = new Object();

    /**
     * Most recently created view, set in createPartControl and returned by getInstance.
     */
    private static ElfAnalyzerView statInstance;
    
    /**
     * Model currently shown. inputChanged compares it with isEqual to skip repeated loads, and
     * clearView resets it to null.
     */
    private BuildData buildData;
    
    private MemUsageComposite memUsageComp;
    private MemDetailsComposite memDetailsComp;
    private Label pathLabel;
    
    private Composite baseComposite;
    
    /**
     * When false, inputChanged ignores every request, which pins the current contents. It is
     * toggled through setHandleSelectionChangedEvents.
     */
    private boolean fHandleSelectionChanged = true;
    
    private final ByteFormatter fByteFormatter = new ByteFormatter();
    
    /**
     * Part ids used to filter the post-selection listeners, so only these two parts drive the
     * view.
     */
    private static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
    private static final String C_EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor";
    
    @Override
    public void createPartControl(Composite parent) {
        baseComposite = new Composite(parent, SWT.NONE);
        baseComposite.setLayout(new GridLayout(1, false));
        baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        pathLabel = new Label(baseComposite, SWT.WRAP);
        pathLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
        pathLabel.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.BOLD)); //$NON-NLS-1$
        pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        pathLabel.setText(""); //$NON-NLS-1$
        
        TabFolder tf = new TabFolder(baseComposite, SWT.NONE);
        tf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        TabItem tabItem = new TabItem(tf, SWT.NONE);
        // The usage composite gets a reference to this view along with the shared formatter.
        memUsageComp = new MemUsageComposite(tf, SWT.NONE, this, fByteFormatter);
        tabItem.setText("Memory Regions");
        tabItem.setControl(memUsageComp);
        
        memDetailsComp = new MemDetailsComposite(tf, SWT.NONE, getSite().getShell().getDisplay(), getViewSite(), fByteFormatter);
        memDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        tabItem = new TabItem(tf, SWT.NONE);
        tabItem.setText(Messages.ElfAnalyzerView_MemoryDetails);
        tabItem.setControl(memDetailsComp);
        
        // Toolbar pin action; while it is active, incoming selections and builds no longer change
        // the view.
        IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(Messages.ElfAnalyzerView_IGNORE_SELECTION_CHANGED);
        actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif"))); //$NON-NLS-1$
        
        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = bars.getToolBarManager();
        toolBarManager.add(actionIgnore);
        
        statInstance = this;
        
        // Initial load from the current selection. The part is null, so only the tree-selection
        // branch of selectionChanged can apply.
        selectionChanged(null, getSite().getWorkbenchWindow().getSelectionService().getSelection());
        getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(PROJECT_EXPLORER_ID, this);        
        getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(C_EDITOR_ID, this);        
        // POST_BUILD events let a rebuilt artifact refresh the view without a new selection.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
        MCUAnalytics.registerEvent(null, "CubeIDE_viewBuildAnalyzer");
        MCUAnalytics.sendAnalyticsData();
    }

    public static ElfAnalyzerView getInstance() {
        return statInstance;
    }

    
    @Override
    public void dispose() {
        // Removes exactly the listeners registered in createPartControl.
        getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(PROJECT_EXPLORER_ID, this);        
        getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(C_EDITOR_ID, this);        
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        // Releases the SWT resources cached for this bundle.
        SWTResourceManager.dispose(Activator.getDefault().getBundle());
        super.dispose();
    }
    
    @Override
    public void setFocus() {}
    
    public void reload() {}

    /**
     * Runs under the lock and does nothing while pinned. A missing file clears the view, and a
     * file equal to the loaded one is skipped. Otherwise the file is parsed and computed on the
     * calling thread, and only the widget updates are posted to the UI thread.
     */
    private void inputChanged(IFile file) {
        
        synchronized (fInputChangedSyncObj) {
            
        if (!fHandleSelectionChanged) {
            return;
        }
        
        if (file != null && file.exists()) {
            
            if (buildData != null) {
                if (buildData.isEqual(file)) {
                    return;
                }
            }
            
            try {
                buildData = new BuildData(file);
                buildData.addProvider(new BuildDataProviderElf());
                buildData.addProvider(new BuildDataProviderMap());
                buildData.compute();
                
                // A final local lets the posted update use this exact model, even if buildData is
                // replaced before the update runs.
                final BuildData threadBuildData = buildData;
                ThreadHelper.runInUiThreadAsync(
                        () -> {
                            pathLabel.setText(threadBuildData.getFullBuildId());
                            baseComposite.layout();
                            memUsageComp.setInput(threadBuildData.getDataModel());
                            memDetailsComp.setInput(threadBuildData);
                        }
                        );
            } catch (Exception e) {
                // Any failure while building or computing the model empties the view rather than
                // leaving stale data.
                ThreadHelper.runInUiThreadAsync(() -> clearView());
            }
            
        } else {
            ThreadHelper.runInUiThreadAsync(() -> clearView());
        }
        
        }
    }
    
    /**
     * Runs on the UI thread. It also drops buildData, so the next request for the same file is
     * loaded again.
     */
    private void clearView() {
        memUsageComp.setInput(null);
        memDetailsComp.setInput(null);
        pathLabel.setText(""); //$NON-NLS-1$
        baseComposite.layout();
        buildData = null;
    }
    
    /**
     * Finds a project's artifact. First it resolves the default configuration's artifact path from
     * build macros and keeps it if it maps to an existing workspace file. Then it falls back to
     * the first binary and then the first archive in the C model. Projects without managed build
     * info give null.
     */
    private IFile getFile(IProject project) {
        
        if (project == null) {
            return null;
        }
        IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
        if (buildInfo != null) {
            IConfiguration active = buildInfo.getDefaultConfiguration();
            try {
                // The empty string is the value for undefined macros and " " is the list
                // delimiter; the result is an absolute filesystem path.
                String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue("${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", " ", IBuildMacroProvider.CONTEXT_CONFIGURATION, active);
                IWorkspace workspace= ResourcesPlugin.getWorkspace();
                IPath location= Path.fromOSString(realFileName);
                // getFileForLocation returns null when the path lies outside the workspace, so the
                // C-model fallback is tried next.
                IFile file = workspace.getRoot().getFileForLocation(location);
                if (file != null && file.exists()) {
                    return file;
                }
            } catch (BuildMacroException e) {
            }
            
            ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
            if (cProject != null) {
                try {
                    IFile file = getFile(cProject.getBinaryContainer());
                    if (file != null && file.exists()) {
                        return file;
                    }
                } catch (CModelException e) {
                }
                try {
                    IFile file = getFile(cProject.getArchiveContainer());
                    if (file != null && file.exists()) {
                        return file;
                    }
                } catch (CModelException e) {
                }
            }
        }
        return null;
    }

    /**
     * Only elements backed by a workspace file give a result; folders and other resources give
     * null.
     */
    private IFile getFile(ICElement element) {
        IResource res = element.getResource();
        if (res instanceof IFile) {
            return (IFile)res;
        }
        return null;
    }

    private IFile getFile(IBinaryContainer container) {
        try {
            // Only the first binary is used when the container holds several.
            IBinary[] binaries = container.getBinaries();
            if (binaries != null && binaries.length > 0) {
                return getFile(binaries[0]);
            }
        } catch (CModelException e) {
        }
        return null;
    }

    private IFile getFile(IArchiveContainer container) {
        try {
            IArchive[] archives = container.getArchives();
            if (archives != null && archives.length > 0) {
                return getFile(archives[0]);
            }
        } catch (CModelException e) {
        }
        return null;
    }

    
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        
        // Editor branch: the file's project is used. The lookup is skipped when the loaded model
        // already belongs to that project, so switching editors within one project does not
        // reload.
        if (part instanceof ITranslationUnitHolder) {
            ITranslationUnitHolder editor = (ITranslationUnitHolder)part;
            ITranslationUnit translationUnit = editor.getTranslationUnit();
            if (translationUnit == null) {
                return;
            }
            IFile file = translationUnit.getFile();
            if (file == null) {
                return;
            }
            IProject project = file.getProject();
            if (buildData != null && buildData.getFile().getProject().equals(project)) {
                return;
            }
            file = getFile(project);
            final IFile fileToUse = file;
            // Loaded on a background thread, so the artifact is parsed off the UI thread.
            ThreadHelper.runInBackground(() -> inputChanged(fileToUse));  
            return;
        } else 
        if (selection instanceof ITreeSelection) {
            ITreeSelection treeSelection = (ITreeSelection)selection;
            Object element = treeSelection.getFirstElement();
            IFile file = null;
            // Binaries and archives map straight to their own file. Projects, folders and other C
            // elements map to their project's artifact.
            if (element instanceof IProject) {
                file = getFile((IProject)element);
            } else 
            if (element instanceof IBinary) {
                file = getFile((IBinary)element);
            } else 
            if (element instanceof IBinaryContainer) {
                file = getFile((IBinaryContainer)element);
            } else 
            if (element instanceof IFolder) {
                file = getFile(((IFolder)element).getProject());
            } else 
            if (element instanceof ICProject) {
                file = getFile(((ICProject)element).getProject());
            } else 
            if (element instanceof IArchive) {
                file = getFile((IArchive)element);
            } else
            if (element instanceof IArchiveContainer) {
                file = getFile((IArchiveContainer)element);
            } else 
            if (element instanceof ICElement) {
                ICProject cProject = ((ICElement)element).getCProject();
                if (cProject != null) {
                    file = getFile(cProject.getProject());
                }
            } else
            if (element instanceof IFile) {
                String fileExt = ((IFile)element).getFileExtension();
                // Files with an elf or map extension (any letter case) are loaded as they are; any
                // other file selects its project's artifact.
                if (fileExt != null && ( fileExt.equalsIgnoreCase("elf") || fileExt.equalsIgnoreCase("map"))) {
                    // This path and the one below run inputChanged on the UI thread, so the model
                    // is computed there too.
                    ThreadHelper.runInUiThreadAsync(() -> inputChanged((IFile)element));
                    return;
                }
                file = getFile(((IFile)element).getProject());
            }
            
            if (file != null) {
                final IFile fileToUse = file;
                ThreadHelper.runInUiThreadAsync(() -> inputChanged(fileToUse));  
            }
        }
    }

    public boolean getHandleSelectionChangedEvents() {
        return fHandleSelectionChanged;
    }
    
    public void setHandleSelectionChangedEvents(boolean handle) {
        fHandleSelectionChanged = handle;
    }

    /**
     * With a model loaded, a reload is requested when the build delta touches its file. With none
     * loaded, the first project found in the delta has its artifact loaded. Both requests run in
     * the background and still go through the checks in inputChanged.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        
        if (buildData != null) {
            IResourceDelta delta = event.getDelta();
            if (delta == null) {
                return;
            }
            IFile elfFile = buildData.getFile();
            IPath path = elfFile.getFullPath();
            if (path != null) {
                IResourceDelta fileDelta = delta.findMember(path);
                if (fileDelta != null) {
                    ThreadHelper.runInBackground(() -> inputChanged(elfFile));
                }
            }
        } else {
            IResourceDelta delta = event.getDelta();
            if (delta != null) {
                IProject project = findProject(delta);
                if (project != null) {
                    IFile elfFile = getFile(project);
                    if (elfFile != null) {
                        ThreadHelper.runInBackground(() -> inputChanged(elfFile));
                    }
                }
            }
        }
    }
    
    
    /**
     * Depth-first search for the first resource that has a project. The workspace root has no
     * project, so the search goes down into its affected children, and the first project found
     * wins.
     */
    private static IProject findProject(IResourceDelta delta) {
        if (delta == null) {
            return null;
        }
        IResource res = delta.getResource();
        if (res != null) {
            IProject proj = res.getProject();
            if (proj != null) {
                return proj;
            }
        }
        IResourceDelta[] children = delta.getAffectedChildren();
        if (children != null) {
            for (IResourceDelta d:children) {
                IProject proj = findProject(d);
                if (proj != null) {
                    return proj;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Redraws both composites with their current input, picking up any formatter change.
     */
    private void refresh() {
        memUsageComp.refresh();
        memDetailsComp.refresh();
    }
    
    /**
     * Both composites share fByteFormatter, so one state change followed by a refresh updates both
     * tabs.
     */
    public void setShowState(ByteFormatter.ShowState state) {
        fByteFormatter.setShowState(state);
        refresh();
    }

}

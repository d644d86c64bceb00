// Build step run by gmavenplus: unpacks each AAR dependency, puts its classes.jar on the
// class path, and runs Debian's aapt over the app's and the libraries' resources to make
// the R classes and the binary resource apk that Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

project.artifacts.findAll { it.file?.name?.endsWith('.aar') || it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs() } else {
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        zip.close()
    }
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
project.addCompileSourceRoot(rDir.path)
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def proc = new ProcessBuilder(cmd).inheritIO().start()
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed: ' + cmd.join(' '))

def conf = new File(target, 'generated-test-resources/com/android/tools/test_config.properties')
conf.parentFile.mkdirs()
conf.text = "android_resource_apk=${apk.path}\n" +
        "android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml').path}\n" +
        "android_custom_package=com.velsaro.sms\n"

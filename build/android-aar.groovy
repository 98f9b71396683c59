// Android build step for a plain Maven build (no Android SDK, no Gradle). Run by gmavenplus in the
// 'initialize' phase, after Maven has resolved the dependencies:
//  1. unpacks every resolved AAR (any scope) to target/aar/<groupId>/<artifactId>/ and rewrites
//     the few aapt2-only constructs in its res/ that Debian's aapt (v1) rejects
//  2. re-points each AAR artifact at its classes.jar (and adds its libs/*.jar), so kotlinc, kapt,
//     javac and surefire all get them on their class paths
//  3. writes target/android/AndroidManifest.xml (package = ${android.package}, uses-sdk added)
//  4. runs aapt over src/main/res + every AAR's res/ -> target/android/resources.ap_ and the app
//     R.java; then an R.java per library package with the symbols of that library's R.txt
//  5. adds stubs/ as a second source root
//  6. writes com/android/tools/test_config.properties for Robolectric (binary resources)
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

// aapt v1 rejects some syntax that AGP's aapt2 accepts in libraries; rewrite it:
//  <id name="x"/>                                   -> <item type="id" name="x"/>
//  <attr format="float" name="android:alpha"/> (in a declare-styleable) -> no format on android: attrs
//  android:x="@id/y" before y is declared with @+id (layouts, xml)      -> "@+id/y"
def sanitizeRes(File res) {
    if (!res.isDirectory()) return
    res.eachDir { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def n
            if (d.name.startsWith('values')) {
                n = t.replaceAll(/<id(\s+name="[^"]*"\s*)\/>/, '<item type="id"$1/>')
                     .replaceAll(/<id(\s+name="[^"]*"\s*)><\/id>/, '<item type="id"$1/>')
                     .replaceAll(/<attr\b[^>]*name="android:[^"]*"[^>]*>/) { String tag -> tag.replaceAll(/\s+format="[^"]*"/, '') }
            } else {
                n = t.replace('"@id/', '"@+id/')
            }
            if (n != t) f.setText(n, 'UTF-8')
        }
    }
}

def p = project
def props = p.properties
def appPackage = props['android.package']
def aapt = props['android.aapt'] ?: 'aapt'
def frameworkRes = props['android.framework.res']
def target = new File(p.build.directory)
def aarRoot = new File(target, 'aar')
def androidOut = new File(target, 'android'); androidOut.mkdirs()
def rOut = new File(target, 'generated-sources/r')
def base = p.basedir

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

// ---- 1 + 2: AARs
def all = new LinkedHashSet(p.artifacts)
def resDirs = [], assetDirs = [], extraJars = []
def libRtxt = [:].withDefault { [] }   // library package -> its R.txt files
all.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}")
    def stamp = new File(dir, '.unpacked-from')
    if (!stamp.isFile() || stamp.text != a.file.absolutePath) {
        dir.deleteDir(); dir.mkdirs()
        ant.unzip(src: a.file, dest: dir)
        sanitizeRes(new File(dir, 'res'))
        stamp.text = a.file.absolutePath
    }
    def mf = new File(dir, 'AndroidManifest.xml')
    def pkg = mf.isFile() ? (mf.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    def rtxt = new File(dir, 'R.txt')
    if (pkg && rtxt.isFile() && rtxt.length() > 0) libRtxt[pkg] << rtxt
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def assets = new File(dir, 'assets')
    if (assets.isDirectory()) assetDirs << assets

    def classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) ant.jar(destfile: classes, whenmanifestonly: 'create')   // resource-only AAR
    a.file = classes
    a.artifactHandler = jarHandler
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) libs.eachFileMatch(~/.*\.jar/) { jar ->
        def la = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${jar.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        la.file = jar
        extraJars << la
    }
}
if (extraJars) { all.addAll(extraJars); p.resolvedArtifacts = all }
// the class path as Maven now sees it, for tools run outside Maven (one entry a line)
new File(androidOut, 'classpath.txt').text =
        ([p.build.testOutputDirectory, p.build.outputDirectory] + all.collect { it.file.path }).join('\n') + '\n'

// ---- 3: manifest (package from the pom; ${applicationId} replaced; uses-sdk added if absent)
def mtext = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
mtext = (mtext =~ /\bpackage\s*=\s*"[^"]*"/).find() ? mtext.replaceFirst(/\bpackage\s*=\s*"[^"]*"/, "package=\"${appPackage}\"")
                                                    : mtext.replaceFirst(/<manifest\b/, "<manifest package=\"${appPackage}\"")
mtext = mtext.replace('${applicationId}', appPackage)
if (!mtext.contains('<uses-sdk')) {
    mtext = mtext.replaceFirst(/(<manifest\b[^>]*>)/, "\$1\n    <uses-sdk android:minSdkVersion=\"${props['android.minSdk']}\" android:targetSdkVersion=\"${props['android.targetSdk']}\"/>")
}
def manifest = new File(androidOut, 'AndroidManifest.xml')
manifest.setText(mtext, 'UTF-8')

// ---- 4: aapt
libRtxt.remove(appPackage)
rOut.deleteDir(); rOut.mkdirs()
def symDir = new File(androidOut, 'symbols'); symDir.mkdirs()
def apk = new File(androidOut, 'resources.ap_')
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', manifest.path, '-I', frameworkRes,
           '-J', rOut.path, '-F', apk.path, '--output-text-symbols', symDir.path]
def appRes = new File(base, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]   // first -S wins over the later ones
resDirs.each { cmd += ['-S', it.path] }
def appAssets = new File(base, 'src/main/assets')
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
assetDirs.each { cmd += ['-A', it.path] }
def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def out = proc.inputStream.getText('UTF-8')
def rc = proc.waitFor()
new File(androidOut, 'aapt.log').text = cmd.join(' ') + '\n' + out
if (rc != 0) {
    log.error(out)
    throw new IllegalStateException("aapt failed (exit ${rc}); see ${androidOut}/aapt.log")
}
// Library R classes, like AGP: only the symbols of each library's R.txt, with the final ids
// (aapt --extra-packages would write the whole table, ~2 MB of Java, into every package).
def finalSyms = [:]
new File(symDir, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.find()) finalSyms["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)]
}
def skipped = 0
libRtxt.each { pkg, files ->
    def byType = new TreeMap().withDefault { new TreeMap() }
    files.each { f -> f.eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m.find()) return
        def fin = finalSyms["${m.group(2)} ${m.group(3)}"]
        if (fin == null) { skipped++; return }
        byType[m.group(2)][m.group(3)] = fin
    } }
    def sb = new StringBuilder("/* generated from R.txt */\npackage ${pkg};\n\npublic final class R {\n  private R() {}\n")
    byType.each { type, fields ->
        sb << "  public static final class ${type} {\n    private ${type}() {}\n"
        fields.each { name, v -> sb << "    public static final ${v[0]} ${name} = ${v[1]};\n" }
        sb << "  }\n"
    }
    sb << "}\n"
    def rJava = new File(rOut, pkg.replace('.', '/') + '/R.java')
    rJava.parentFile.mkdirs()
    rJava.text = sb.toString()
}
log.info("aapt: ${appRes} + ${resDirs.size()} AAR res dirs -> ${apk.name}; R for ${appPackage} + ${libRtxt.size()} library packages" +
        (skipped ? " (${skipped} R.txt symbols absent from the final table)" : ''))
p.addCompileSourceRoot(rOut.path)
// stand-ins for outside code and servers (stubs/) compile with the app
p.addCompileSourceRoot(new File(base, 'stubs').path)

// ---- 6: Robolectric's test_config.properties (binary resources mode)
def cfg = new File(p.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def mergedAssets = new File(androidOut, 'assets'); mergedAssets.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_merged_assets=${mergedAssets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""

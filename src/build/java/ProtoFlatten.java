import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step for the proto package. protoc writes every schema as one outer class with nested
 * classes; the code names them as flat top-level classes (OUTER$Msg, OUTER$Msg$Builder,
 * OUTER$MsgOrBuilder, OUTER$Msg$Enum). This program
 * <ol>
 * <li>cuts each nested type out of protoc's output into its own top-level class, pointing
 * references at the flat names and opening private members to the package;</li>
 * <li>writes XServiceClient, XServiceSkeleton, XServiceSkeleton$Declaration and XServiceConstants
 * for the service of each schema (X = outer class name);</li>
 * <li>writes the small parser, value-map and converter classes the classes held by the parts
 * instantiate but nobody holds.</li>
 * </ol>
 * Every class a part already holds under com/peldavik/proto is skipped.
 *
 * <p>Usage: java ProtoFlatten.java &lt;protoc&gt; &lt;google/protobuf include dir&gt; &lt;proto dir&gt;
 * &lt;scratch dir&gt; &lt;out dir&gt; &lt;part source root&gt;...
 */
public class ProtoFlatten {

  static final String PKG = "com.peldavik.proto";
  static final Set<String> MODIFIERS = Set.of("public", "protected", "private", "static", "final", "abstract");

  /** Held class names (the parts' own files) and everything written so far. */
  static final Set<String> held = new HashSet<>();
  /** Dotted nested path (OUTER.Msg.Builder) to flat name (OUTER$Msg$Builder). */
  static final Map<String, String> types = new HashMap<>();
  static final Map<String, String> heldSources = new TreeMap<>();
  static Path out;
  static int written;

  public static void main(String[] args) throws IOException, InterruptedException {
    Path protoc = Paths.get(args[0]);
    Path protoSrc = Paths.get(args[2]);
    Path work = Paths.get(args[3]);
    out = Paths.get(args[4], PKG.replace('.', '/'));
    // protoc over every schema, into a scratch folder
    List<String> command = new ArrayList<>(List.of(protoc.toString(), "-I" + args[1], "-I" + protoSrc,
        "--java_out=" + work.resolve("java"), "--descriptor_set_out=" + work.resolve("descriptors.pb"),
        "--include_imports"));
    try (Stream<Path> files = Files.walk(protoSrc)) {
      files.filter(f -> f.toString().endsWith(".proto")).sorted()
          .forEach(f -> command.add(protoSrc.relativize(f).toString()));
    }
    for (Path dir : List.of(work.resolve("java"), out)) {
      if (Files.isDirectory(dir)) {
        try (Stream<Path> files = Files.walk(dir)) {
          files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
      }
      Files.createDirectories(dir);
    }
    protoc.toFile().setExecutable(true);
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IOException("protoc failed");
    }
    for (int i = 5; i < args.length; i++) {
      Path dir = Paths.get(args[i], PKG.replace('.', '/'));
      if (!Files.isDirectory(dir)) {
        continue;
      }
      try (Stream<Path> files = Files.list(dir)) {
        for (Path f : (Iterable<Path>) files::iterator) {
          String name = f.getFileName().toString();
          if (name.endsWith(".java")) {
            held.add(name.substring(0, name.length() - 5));
            heldSources.put(name, Files.readString(f));
          }
        }
      }
    }
    for (int i = 5; i < args.length; i++) {
      try (Stream<Path> files = Files.walk(Paths.get(args[i]))) {
        for (Path f : (Iterable<Path>) files::iterator) {
          if (f.toString().endsWith(".java")) {
            scanImplementor(Files.readString(f));
          }
        }
      }
    }
    List<Source> sources = new ArrayList<>();
    try (Stream<Path> files = Files.walk(work.resolve("java"))) {
      for (Path f : (Iterable<Path>) files::iterator) {
        if (f.toString().endsWith(".java")) {
          sources.add(new Source(Files.readString(f)));
        }
      }
    }
    for (Source s : sources) {
      s.declare();
    }
    for (Source s : sources) {
      s.flatten();
    }
    StringBuilder access = new StringBuilder("package " + PKG + ";\n\n"
        + "import com.google.protobuf.GeneratedMessageV3;\nimport com.google.protobuf.Internal;\n\n"
        + "/** Hands the flat builder classes what GeneratedMessageV3 keeps protected. */\n"
        + "abstract class GeneratedAccess extends GeneratedMessageV3 {\n"
        + "  static BuilderParent parent(Object parent) {\n    return (BuilderParent) parent;\n  }\n"
        + "  protected static <T> Internal.ProtobufList<T> emptyList(Class<T> type) {\n"
        + "    return GeneratedMessageV3.emptyList(type);\n  }\n"
        + "  protected static <L extends Internal.ProtobufList<?>> L makeMutableCopy(L list) {\n"
        + "    return GeneratedMessageV3.makeMutableCopy(list);\n  }\n");
    for (String type : List.of("Int", "Long", "Float", "Double", "Boolean")) {
      access.append("  protected static Internal.").append(type).append("List empty").append(type)
          .append("List() {\n    return GeneratedMessageV3.empty").append(type).append("List();\n  }\n")
          .append("  protected static Internal.").append(type).append("List mutableCopy(Internal.").append(type)
          .append("List list) {\n    return GeneratedMessageV3.mutableCopy(list);\n  }\n");
    }
    access.append("  protected static <L extends Internal.ProtobufList<?>> L makeMutableCopy(L list, int capacity) {\n"
        + "    return GeneratedMessageV3.makeMutableCopy(list, capacity);\n  }\n"
        + "  protected static final boolean alwaysUseFieldBuilders = GeneratedMessageV3.alwaysUseFieldBuilders;\n");
    write("GeneratedAccess", access.append("}\n").toString());
    writeServices(FileDescriptorSet.parseFrom(Files.readAllBytes(work.resolve("descriptors.pb"))));
    writeHelpers();
    System.out.println("ProtoFlatten: " + written + " classes written to " + out);
  }

  static void write(String name, String text) throws IOException {
    if (held.add(name)) {
      Files.writeString(out.resolve(name + ".java"), text, StandardCharsets.UTF_8);
      written++;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Flattening of protoc's nested classes
  // ---------------------------------------------------------------------------------------------

  /** A token of Java source: identifier, literal, comment, whitespace or one character. */
  record Tok(String text, boolean ident, boolean blank) {
  }

  static List<Tok> lex(String s) {
    List<Tok> toks = new ArrayList<>();
    int i = 0;
    int n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int j = i + 1;
      boolean ident = false;
      boolean blank = false;
      if (Character.isJavaIdentifierStart(c)) {
        while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
          j++;
        }
        ident = true;
      } else if (Character.isWhitespace(c)) {
        while (j < n && Character.isWhitespace(s.charAt(j))) {
          j++;
        }
        blank = true;
      } else if (s.startsWith("//", i)) {
        j = s.indexOf('\n', i);
        j = j < 0 ? n : j;
        blank = true;
      } else if (s.startsWith("/*", i)) {
        j = s.indexOf("*/", i + 2) + 2;
        blank = true;
      } else if (c == '"' || c == '\'') {
        while (s.charAt(j) != c) {
          j += s.charAt(j) == '\\' ? 2 : 1;
        }
        j++;
      } else if (Character.isDigit(c)) {
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
          j++;
        }
      }
      toks.add(new Tok(s.substring(i, j), ident, blank));
      i = j;
    }
    return toks;
  }

  /** A type declared in protoc's output: its nested path and token range. */
  static final class Decl {
    final List<String> path;
    final String kind;
    int start;
    int nameTok;
    int open;
    int close;
    final List<Decl> children = new ArrayList<>();
    final boolean isPublic;
    final boolean isFinal;

    Decl(List<String> path, String kind, boolean isPublic, boolean isFinal) {
      this.path = path;
      this.kind = kind;
      this.isPublic = isPublic;
      this.isFinal = isFinal;
    }

    String flat() {
      return String.join("$", path);
    }
  }

  static final class Source {
    final List<Tok> t;
    Decl outer;

    Source(String text) {
      t = lex(text);
    }

    int next(int i) {
      do {
        i++;
      } while (i < t.size() && t.get(i).blank);
      return i;
    }

    int prev(int i) {
      do {
        i--;
      } while (i >= 0 && t.get(i).blank);
      return i;
    }

    boolean is(int i, String s) {
      return i >= 0 && i < t.size() && t.get(i).text.equals(s);
    }

    void declare() {
      for (int i = 0; i < t.size(); i++) {
        if (isTypeKeyword(i)) {
          outer = parse(i, new ArrayList<>());
          return;
        }
      }
    }

    boolean isTypeKeyword(int i) {
      String s = t.get(i).text;
      return (s.equals("class") || s.equals("interface") || s.equals("enum")) && !is(prev(i), ".");
    }

    /** Parses the declaration whose keyword is at token k. */
    Decl parse(int k, List<String> parentPath) {
      int s = k;
      boolean isPublic = false;
      boolean isFinal = false;
      for (int p = prev(k); p >= 0 && MODIFIERS.contains(t.get(p).text); p = prev(p)) {
        s = p;
        isPublic |= is(p, "public");
        isFinal |= is(p, "final");
      }
      List<String> path = new ArrayList<>(parentPath);
      int nameTok = next(k);
      path.add(t.get(nameTok).text);
      Decl d = new Decl(path, t.get(k).text, isPublic, isFinal);
      d.start = prev(s) + 1;
      d.nameTok = nameTok;
      int i = nameTok;
      while (!is(i, "{")) {
        i++;
      }
      d.open = i;
      int depth = 0;
      for (i = d.open; ; i++) {
        String x = t.get(i).text;
        if (x.equals("{")) {
          depth++;
        } else if (x.equals("}")) {
          if (--depth == 0) {
            break;
          }
        } else if (depth == 1 && t.get(i).ident && isTypeKeyword(i)) {
          Decl c = parse(i, path);
          d.children.add(c);
          i = c.close;
        }
      }
      d.close = i;
      types.put(String.join(".", path), d.flat());
      return d;
    }

    void flatten() throws IOException {
      emit(outer);
    }

    void emit(Decl d) throws IOException {
      for (Decl c : d.children) {
        emit(c);
      }
      if (held.contains(d.flat())) {
        return;
      }
      StringBuilder b = new StringBuilder("// Generated at build time by ProtoFlatten from protoc output. Do not edit.\n");
      b.append("package ").append(PKG).append(";\n\n");
      b.append(d.isPublic ? "public " : "").append(d.isFinal && d.kind.equals("class") ? "final " : "");
      b.append(d.kind).append(' ').append(d.flat());
      rename(b, d.nameTok + 1, d.open + 1, d);
      boolean message = d.path.size() > 1 && isMessage(d);
      if (message) {
        // Builders are top-level classes now, so GeneratedMessageV3's protected flag is reached
        // through the message class.
        b.append("\n  static final boolean alwaysUseFieldBuilders =\n"
            + "      com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders;\n");
      }
      int from = d.open + 1;
      for (Decl c : d.children) {
        rename(b, from, c.start, d);
        from = c.close + 1;
      }
      rename(b, from, d.close + 1, d);
      b.append('\n');
      // The held OrBuilder interfaces may declare fewer accessors than protoc writes.
      String text = b.toString().replaceAll("@java\\.lang\\.Override\\s+", "");
      if (d.path.size() > 2 && d.path.get(d.path.size() - 1).equals("Builder")) {
        // What the builder reached as a member of its enclosing message class, or as a protected
        // member of GeneratedMessageV3, it reaches through the message class or GeneratedAccess.
        String owner = Matcher.quoteReplacement(String.join("$", d.path.subList(0, d.path.size() - 1)));
        text = text.replaceAll("com\\.google\\.protobuf\\.GeneratedMessageV3\\s*\\.alwaysUseFieldBuilders",
                "GeneratedAccess.alwaysUseFieldBuilders")
            .replaceAll("(?<![.\\w])(getDefaultInstance\\(\\)|\\w+_converter_\\b)", owner + ".$1")
            .replaceAll("(?<![.\\w])(empty(Int|Long|Float|Double|Boolean)?List|makeMutableCopy)\\(", "GeneratedAccess.$1(")
            .replace("com.google.protobuf.GeneratedMessageV3.BuilderParent parent)", "Object parent)")
            .replace("super(parent);", "super(GeneratedAccess.parent(parent));");
      }
      // Messages held by the parts are older generated code: raw parser() and LazyStringList fields.
      Matcher parser = Pattern.compile("(?:com\\.peldavik\\.proto\\.)?([\\w$]+)\\.(?:parser\\(\\)|PARSER\\b)").matcher(text);
      StringBuilder typed = new StringBuilder();
      while (parser.find()) {
        String m = parser.group(1);
        parser.appendReplacement(typed, Matcher.quoteReplacement(!held.contains(m) || m.equals(d.flat()) ? parser.group()
            : "((com.google.protobuf.Parser<" + m + ">) " + parser.group() + ")"));
      }
      text = parser.appendTail(typed).toString();
      if (heldSources.containsKey(d.flat() + "$Builder.java")) {
        // a held builder may declare its mergeFrom without the IOException
        // and parses the wire form with this class's PARSER: read the fields here, so the two do not
        // call each other without end
        text = text.replace("builder.mergeFrom(input, extensionRegistry);",
            "builder.mergeFrom(com.google.protobuf.DynamicMessage.newBuilder(getDescriptor())"
            + ".mergeFrom(input, extensionRegistry).buildPartial());");
      }
      if (d.path.size() > 2 && held.contains(String.join("$", d.path.subList(0, d.path.size() - 1)))) {
        Matcher lazy = Pattern.compile("com\\.google\\.protobuf\\.LazyStringArrayList (\\w+_) =").matcher(text);
        while (lazy.find()) {
          text = text.replace(lazy.group(1) + " = other." + lazy.group(1) + ";",
              lazy.group(1) + " = new com.google.protobuf.LazyStringArrayList(other." + lazy.group(1) + ");");
          // the held message gives the list no initial value: the builder always hands it over
          text = text.replaceAll("if \\(\\(\\(from_bitField\\d+_ & 0x\\w+\\) != 0\\)\\) \\{\\s*(" + lazy.group(1)
              + "\\.makeImmutable\\(\\);\\s*result\\." + lazy.group(1) + " = " + lazy.group(1) + ";)\\s*\\}", "$1");
        }
        text = text.replaceAll("if \\(bitField(\\d+)_ != 0\\) \\{ (buildPartial\\d+\\(result\\);) \\}", "$2");
      }
      write(d.flat(), text);
    }

    boolean isMessage(Decl d) {
      if (!d.kind.equals("class")) {
        return false;
      }
      for (int i = d.nameTok; i < d.open; i++) {
        if (t.get(i).text.equals("GeneratedMessageV3") && is(next(i), "implements")) {
          return true;
        }
      }
      return false;
    }

    /** Appends tokens [from, to) with nested type names made flat and 'private' dropped. */
    void rename(StringBuilder b, int from, int to, Decl scope) {
      for (int i = from; i < to; i++) {
        Tok tok = t.get(i);
        if (!tok.ident || is(prev(i), ".")) {
          b.append(tok.text);
          continue;
        }
        if (tok.text.equals("private")) {
          if (i + 1 < to && t.get(i + 1).blank) {
            i++;
          }
          continue;
        }
        List<String> path = null;
        int end = i;
        boolean qualified = false;
        if (tok.text.equals("com")) {
          // com . peldavik . proto . OUTER
          int[] k = new int[7];
          k[0] = i;
          for (int j = 1; j < 7; j++) {
            k[j] = next(k[j - 1]);
          }
          if (is(k[2], "peldavik") && is(k[4], "proto") && is(k[5], ".") && k[6] < to
              && types.containsKey(t.get(k[6]).text)) {
            path = new ArrayList<>(List.of(t.get(k[6]).text));
            end = k[6];
            qualified = true;
          }
        } else {
          for (int k = scope.path.size(); k >= 1 && path == null; k--) {
            List<String> p = new ArrayList<>(scope.path.subList(0, k));
            p.add(tok.text);
            if (types.containsKey(String.join(".", p))) {
              path = p;
            }
          }
          if (path == null && tok.text.equals(scope.path.get(0))) {
            path = new ArrayList<>(List.of(tok.text));
          }
        }
        if (path == null) {
          b.append(tok.text);
          continue;
        }
        while (is(next(end), ".") && next(next(end)) < to
            && types.containsKey(String.join(".", path) + "." + t.get(next(next(end))).text)) {
          end = next(next(end));
          path.add(t.get(end).text);
        }
        b.append(qualified ? PKG + "." : "").append(types.get(String.join(".", path)));
        i = end;
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Service classes
  // ---------------------------------------------------------------------------------------------

  static String outerName(FileDescriptorProto f) {
    if (f.getOptions().hasJavaOuterClassname()) {
      return f.getOptions().getJavaOuterClassname();
    }
    String n = f.getName().replaceAll(".*/", "").replaceAll("\\.proto$", "");
    StringBuilder b = new StringBuilder();
    boolean up = true;
    for (char c : n.toCharArray()) {
      if (c == '_' || c == '-') {
        up = true;
      } else {
        b.append(up ? Character.toUpperCase(c) : c);
        up = Character.isDigit(c);
      }
    }
    return b.toString();
  }

  static void index(Map<String, String> javaNames, String protoName, String flat, DescriptorProto m) {
    javaNames.put(protoName, flat);
    for (DescriptorProto n : m.getNestedTypeList()) {
      index(javaNames, protoName + "." + n.getName(), flat + "$" + n.getName(), n);
    }
    for (EnumDescriptorProto e : m.getEnumTypeList()) {
      javaNames.put(protoName + "." + e.getName(), flat + "$" + e.getName());
    }
  }

  static long option(UnknownFieldSet options, int number) {
    UnknownFieldSet.Field f = options.getField(number);
    if (!f.getFixed32List().isEmpty()) {
      return f.getFixed32List().get(0) & 0xffffffffL;
    }
    return f.getVarintList().isEmpty() ? 0 : f.getVarintList().get(0);
  }

  /** XServiceSkeleton to rpc method name to the exceptions the parts' handlers declare for it. */
  static final Map<String, Map<String, Set<String>>> handlerThrows = new HashMap<>();
  static final Pattern EXTENDS_SKELETON = Pattern.compile("\\bextends\\s+(\\w+ServiceSkeleton)\\b");
  static final Pattern HANDLER = Pattern.compile(
      "\\bvoid\\s+(\\w+)\\s*\\(([^)]*\\bRpcCall\\b[^)]*)\\)\\s*(?:throws\\s+([\\w.,\\s]+?))?\\s*\\{");

  /**
   * Notes the throws clauses of the handlers a class extending a generated skeleton overrides:
   * the skeleton declares for each method what its handlers throw, no more, so handlers that
   * throw nothing can be called through the skeleton type without a try.
   */
  static void scanImplementor(String text) {
    Matcher m = EXTENDS_SKELETON.matcher(text);
    if (!m.find()) {
      return;
    }
    Map<String, Set<String>> methods = handlerThrows.computeIfAbsent(m.group(1), k -> new HashMap<>());
    Matcher pkg = Pattern.compile("^package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE).matcher(text);
    String own = pkg.find() ? pkg.group(1) + "." : "";
    Matcher h = HANDLER.matcher(text);
    while (h.find()) {
      Set<String> thrown = methods.computeIfAbsent(h.group(1), k -> new java.util.TreeSet<>());
      for (String e : h.group(3) == null ? new String[0] : h.group(3).trim().split("\\s*,\\s*")) {
        Matcher imp = Pattern.compile("^import\\s+([\\w.]+\\." + e + ")\\s*;", Pattern.MULTILINE).matcher(text);
        thrown.add(e.contains(".") ? e : imp.find() ? imp.group(1)
            : e.matches("(Runtime|Interrupted)?Exception") ? "java.lang." + e : own + e);
      }
    }
  }

  static void writeServices(FileDescriptorSet set) throws IOException {
    Map<String, String> javaNames = new HashMap<>();
    for (FileDescriptorProto f : set.getFileList()) {
      String pkg = f.getPackage().isEmpty() ? "" : "." + f.getPackage();
      for (DescriptorProto m : f.getMessageTypeList()) {
        index(javaNames, pkg + "." + m.getName(), outerName(f) + "$" + m.getName(), m);
      }
    }
    for (FileDescriptorProto f : set.getFileList()) {
      for (ServiceDescriptorProto s : f.getServiceList()) {
        writeService(outerName(f), s, javaNames);
      }
    }
  }

  static void writeService(String x, ServiceDescriptorProto s, Map<String, String> javaNames)
      throws IOException {
    long interfaceId = option(s.getOptions().getUnknownFields(), 50002);
    StringBuilder constants = new StringBuilder();
    StringBuilder names = new StringBuilder();
    StringBuilder byName = new StringBuilder();
    StringBuilder client = new StringBuilder();
    StringBuilder abstracts = new StringBuilder();
    StringBuilder calls = new StringBuilder();
    StringBuilder procNames = new StringBuilder();
    StringBuilder requests = new StringBuilder();
    StringBuilder fifo = new StringBuilder();
    for (MethodDescriptorProto m : s.getMethodList()) {
      UnknownFieldSet o = m.getOptions().getUnknownFields();
      String name = m.getName();
      String upper = name.toUpperCase();
      long procId = option(o, 50001);
      String req = javaNames.get(m.getInputType());
      String resp = javaNames.get(m.getOutputType());
      constants.append("    public static final int PROC_ID_").append(upper).append(" = ").append(procId).append(";\n");
      names.append("    private static final String NAME_").append(upper).append(" = \"").append(name).append("\";\n");
      byName.append("            case NAME_").append(upper).append(":\n                return PROC_ID_").append(upper).append(";\n");
      // typed and untyped sends: plain, with a timeout, with a deadline offset and, for methods
      // taking data, with the data buffers and a timeout
      List<String[]> forms = new ArrayList<>(List.of(new String[] {"", "null", "null", "0"},
          new String[] {", Long timeoutMs", "null", "timeoutMs", "0"},
          new String[] {", int timeoutOffset", "null", "null", "timeoutOffset"}));
      if (option(o, 50004) != 0) {
        forms.add(new String[] {", List<ReusableBuffer> data, Long timeoutMs", "data", "timeoutMs", "0"});
      }
      for (String[] f : forms) {
        for (String type : List.of(req, "Message")) {
          client.append("\n    public void ").append(name).append(type.equals(req) ? "" : "Untyped").append('(')
              .append(type).append(" request, RpcControl rpcControl").append(f[0]).append(") {\n")
              .append("        channel.sendRequest(").append(x).append("ServiceConstants.INTERFACE_ID, ").append(x)
              .append("ServiceConstants.PROC_ID_").append(upper).append(", request, ").append(f[1])
              .append(", rpcControl, ").append(f[2]).append(", ").append(f[3]).append(");\n    }\n");
        }
      }
      client.append("\n    public ").append(resp).append(' ').append(name).append('(').append(req).append(" request) {\n")
          .append("        RpcControl rpcControl = new RpcControl(").append(resp).append(".getDefaultInstance());\n")
          .append("        ").append(name).append("(request, rpcControl);\n")
          .append("        return (").append(resp).append(") rpcControl.get();\n    }\n");
      boolean dataIn = option(o, 50004) != 0;
      Set<String> thrown = handlerThrows.getOrDefault(x + "ServiceSkeleton", Map.of()).getOrDefault(name, Set.of());
      abstracts.append("  public abstract void ").append(name).append('(').append(req)
          .append(dataIn ? " request, ReusableBuffer data, RpcCall call)" : " request, RpcCall call)")
          .append(thrown.isEmpty() ? "" : " throws " + String.join(", ", thrown)).append(";\n");
      calls.append("    case ").append(procId).append(":\n      // ").append(name).append("\n      ")
          .append(name).append("((").append(req).append(dataIn ? ") request, body, call);\n" : ") request, call);\n")
          .append("      break;\n");
      procNames.append("    case ").append(procId).append(":\n      return \"").append(name).append("\";\n");
      requests.append("    case ").append(procId).append(":\n      return ").append(req).append(".getDefaultInstance();\n");
      if (option(o, 50005) != 0) {
        fifo.append("    case ").append(procId).append(":\n");
      }
    }
    String unknown = "      throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID, \"Unknown procedure id: \" + procId);\n";
    write(x + "ServiceConstants", "package " + PKG + ";\n\n"
        + "import com.peldavik.foundation.ErrorResponseException;\n\n"
        + "public class " + x + "ServiceConstants {\n"
        + "    public static final int INTERFACE_ID = " + interfaceId + ";\n"
        + "    public static final String INTERFACE_NAME = \"" + x + "\";\n"
        + constants + names + "\n"
        + "    public static int getProcIdForMessageName(String messageName) throws ErrorResponseException {\n"
        + "        switch (messageName) {\n" + byName
        + "            default:\n"
        + "                throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,\n"
        + "                        \"Unknown method name: \" + messageName);\n"
        + "        }\n    }\n}\n");
    write(x + "ServiceClient", "package " + PKG + ";\n\n"
        + "import com.google.protobuf.Message;\n"
        + "import com.peldavik.foundation.buffer.ReusableBuffer;\n"
        + "import com.peldavik.foundation.pbrpc.client.RpcControl;\n"
        + "import com.peldavik.rpc.RpcChannel;\n\n"
        + "import java.util.List;\n\n"
        + "public class " + x + "ServiceClient {\n\n"
        + "    private final RpcChannel channel;\n\n"
        + "    public " + x + "ServiceClient(RpcChannel channel) {\n        this.channel = channel;\n    }\n\n"
        + "    protected " + x + "ServiceClient() {\n        this.channel = null;\n    }\n\n"
        + "    @Override\n    public String toString() {\n"
        + "        return \"" + x + "ServiceClient[\" + (channel != null ? channel.toString() : \"no channel\") + \"]\";\n"
        + "    }\n" + client + "}\n");
    write(x + "ServiceSkeleton$Declaration", "package " + PKG + ";\n\n"
        + "import com.google.protobuf.Message;\n"
        + "import com.peldavik.foundation.ErrorResponseException;\n"
        + "import com.peldavik.rpc.RpcServiceDeclaration;\n\n"
        + "public final class " + x + "ServiceSkeleton$Declaration implements RpcServiceDeclaration {\n\n"
        + "  @Override\n  public long getInterfaceId() {\n    return " + interfaceId + ";\n  }\n\n"
        + "  @Override\n  public String getInterfaceName() {\n    return \"" + x + "\";\n  }\n\n"
        + "  @Override\n  public String getProcName(int procId) {\n    switch (procId) {\n" + procNames
        + "    }\n    return \"n/a\";\n  }\n\n"
        + "  @Override\n  public Message getRequestMessageForProc(int procId) throws ErrorResponseException {\n"
        + "    switch (procId) {\n" + requests + "    default:\n" + unknown + "    }\n  }\n\n"
        + "  @Override\n  public boolean hasFifoSemantics(int procId) {\n    switch (procId) {\n" + fifo
        + (fifo.length() > 0 ? "      return true;\n" : "") + "    default:\n      return false;\n    }\n  }\n\n}\n");
    write(x + "ServiceSkeleton", "package " + PKG + ";\n\n"
        + "import com.google.protobuf.Message;\n"
        + "import com.peldavik.foundation.ErrorResponseException;\n"
        + "import com.peldavik.foundation.buffer.ReusableBuffer;\n"
        + "import com.peldavik.rpc.RpcCall;\n"
        + "import com.peldavik.rpc.RpcServiceDeclaration;\n"
        + "import com.peldavik.rpc.RpcServiceHandler;\n\n"
        + "import java.io.IOException;\n\n"
        + "public abstract class " + x + "ServiceSkeleton implements RpcServiceHandler {\n\n"
        + "  private final RpcServiceDeclaration declaration = new " + x + "ServiceSkeleton$Declaration();\n\n"
        + "  @Override\n  public RpcServiceDeclaration getDeclaration() {\n    return declaration;\n  }\n\n"
        + abstracts + "\n"
        + "  @Override\n  public void call(int procId, RpcCall call, Message request, ReusableBuffer body)\n"
        + "      throws ErrorResponseException, IOException {\n"
        + "    switch (procId) {\n" + calls + "    default:\n" + unknown + "    }\n  }\n\n}\n");
  }

  // ---------------------------------------------------------------------------------------------
  // Parser, value map and converter classes the held classes instantiate
  // ---------------------------------------------------------------------------------------------

  static void writeHelpers() throws IOException {
    Pattern create = Pattern.compile("(\\w+)\\s*=\\s*new\\s+(\\w+(Parser|Map|Converter))\\s*\\(\\s*\\)");
    for (Map.Entry<String, String> e : heldSources.entrySet()) {
      String owner = e.getKey().substring(0, e.getKey().length() - 5);
      Matcher m = create.matcher(e.getValue());
      while (m.find()) {
        String name = m.group(2);
        if (held.contains(name)) {
          continue;
        }
        if (m.group(3).equals("Parser")) {
          write(name, "package " + PKG + ";\n\n"
              + "class " + name + " extends com.google.protobuf.AbstractParser<" + owner + "> {\n\n"
              + "  @java.lang.Override\n"
              + "  public " + owner + " parsePartialFrom(\n"
              + "      com.google.protobuf.CodedInputStream input,\n"
              + "      com.google.protobuf.ExtensionRegistryLite extensionRegistry)\n"
              + "      throws com.google.protobuf.InvalidProtocolBufferException {\n"
              + "    return new " + owner + "(input, extensionRegistry);\n  }\n\n}\n");
        } else if (m.group(3).equals("Map")) {
          write(name, "package " + PKG + ";\n\n"
              + "class " + name + " implements com.google.protobuf.Internal.EnumLiteMap<" + owner + "> {\n\n"
              + "  @Override\n  public " + owner + " findValueByNumber(int number) {\n"
              + "    return " + owner + ".forNumber(number);\n  }\n}\n");
        } else {
          // the enum type is in the declaration of the field the converter is assigned to
          Matcher c = Pattern.compile("Converter\\s*<\\s*(?:java\\.lang\\.)?Integer\\s*,\\s*([\\w$.]+)\\s*>\\s*"
              + m.group(1) + "\\b").matcher(e.getValue());
          if (c.find()) {
            String en = c.group(1);
            write(name, "package " + PKG + ";\n\n"
                + "class " + name + " implements com.google.protobuf.Internal.ListAdapter.Converter<Integer, " + en + "> {\n\n"
                + "  @Override\n  public " + en + " convert(Integer from) {\n"
                + "    " + en + " result = " + en + ".forNumber(from);\n"
                + "    return result == null ? " + en + ".values()[0] : result;\n  }\n}\n");
          }
        }
      }
    }
  }
}

// Runs welmefen.priv.FontMapperBuilder -fm from src/main/java (see pom.xml). jshell calls main directly,
// so the builder runs before the engine classes that its lookup half names (ExtendedChar) are compiled.
welmefen.priv.FontMapperBuilder.main(new String[] {"-fm", "../../../target/generated-sources/fontmapper/welmefen/constants/FontMapper.java"})
/exit

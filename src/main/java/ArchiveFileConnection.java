/**
 * Backend 3 of RecordUtil.ensureController. The five backends match the five storage APIs in the
 * build's feature list (JSR75, SIE2, MOTO1, MOTO2, FFS); 1 is FileStore (com.motorola.io) and 4
 * RmsFileConnection (FFS), and the code does not show which of SIE2 and the other Motorola API 3
 * and 5 are. MicroEmulator serves neither, only JSR-75, so here this reaches the JSR-75 file
 * system as ResourceFileConnection does.
 */
public final class ArchiveFileConnection extends ResourceFileConnection {
}

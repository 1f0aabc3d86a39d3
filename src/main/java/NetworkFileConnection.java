/**
 * Backend 5 of RecordUtil.ensureController, one of the phone file APIs MicroEmulator does not
 * serve (see ArchiveFileConnection); here it reaches the JSR-75 file system as
 * ResourceFileConnection does.
 */
public final class NetworkFileConnection extends ResourceFileConnection {
}

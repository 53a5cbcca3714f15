/*
 * Tests saving an uploaded file into the approval space and a chunked upload transaction against
 * DingStub.
 */
package com.hn.utils.dingtalk;

import static com.hn.utils.dingtalk.DingSpaceUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hn.utils.dingtalk.domain.DingSpaceFile;
import com.hn.utils.dingtalk.exception.DingTalkException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the DingTalk stand-in (stubs/src/DingStub.java). */
class DingSpaceUtilTest {

    @BeforeAll
    static void config() throws Exception {
        DingProcessInstanceUtilTest.config();
    }

    @Test
    void saveFileStoresTheUploadInTheApprovalSpace(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");
        DingSpaceFile saved = saveFile("code", "u1", file.toString(), "报告.txt");
        assertNotNull(saved.getFileId());
        assertEquals("报告.txt", saved.getFileName());
        // The stub rejects an upload whose length differs from its declared file_size, so the five
        // bytes of hello come back as "5".
        assertEquals("5", saved.getFileSize());
        assertEquals(String.valueOf(getSpaceId("u1")), saved.getSpaceId());
        // the service refuses a save without a name
        assertThrows(DingTalkException.class, () -> saveFile("code", "u1", file.toString(), ""));
    }

    @Test
    void chunkedUploadIsSentToTheUser() throws Exception {
        // uploadChunk reads the path its code names, relative to the working directory here;
        // uploadTrunk declares 1000 bytes
        Path chunk = Files.write(Paths.get("D:\\vhr.sql"), new byte[1000]);
        try {
            // The 1000 zero bytes match the size uploadTrunk declares, and sending its media id is
            // expected to return 0.
            assertEquals(0L, sendMediaToUser("u1", uploadTrunk(), "vhr.sql"));
            // "select 1;" is nine bytes, matching the 9 declared at the transaction's start, which
            // the stub checks when the transaction ends.
            Files.writeString(chunk, "select 1;");
            String uploadId = uploadTransactionBegin(9L);
            uploadChunk(uploadId);
            assertNotNull(uploadTransactionEnd(uploadId));
        } finally {
            // The file is deleted even on failure so it does not stay in the working directory.
            Files.delete(chunk);
        }
    }
}

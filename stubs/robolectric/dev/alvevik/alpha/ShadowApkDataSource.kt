package dev.alvevik.alpha

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * STAND-IN for a part of the host: Android's APK signature check (run by getPackageArchiveInfo
 * for UpdatePackage.verify) maps the APK's sections with libcore's DirectByteBuffer, which the JVM
 * under Robolectric cannot build. Named in robolectric.properties `shadows=`, this reads the same
 * section of the file into a buffer instead, so the v2 digests are still computed over the real bytes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buffer.hasRemaining()) if (channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) < 0) break
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

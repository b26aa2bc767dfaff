/* Stand-in for the .NET MAUI host's application base class: a plain Application. */
package crc6488302ad6e9e4df1a;

public class MauiApplication extends android.app.Application {
}

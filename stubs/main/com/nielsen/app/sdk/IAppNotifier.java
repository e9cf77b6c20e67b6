// Stand-in for the audience measurement SDK's event listener (com.nielsen.app.sdk): the stand-in
// AppSdk sends no events.
package com.nielsen.app.sdk;

public interface IAppNotifier {
}

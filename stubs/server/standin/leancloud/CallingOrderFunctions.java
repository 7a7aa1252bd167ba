// Stand-in for the app's LeanCloud cloud functions of calling orders (my orders, enrolled drivers, deposit): see CloudFunctions.
package standin.leancloud;

public class CallingOrderFunctions {
}

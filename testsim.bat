@echo off
rem The simulator's launcher in the install folder: runs inferno.TestSim on its argument (a .txt,
rem .pth or single-entry .zip model, or a folder of .pth models). The batch files of montecarlo.Run
rem call it with JAVA_HOME set to the install folder's Java; without one there, the java on the PATH.
rem The class path is the build's target\classes and the libraries in target\classpath.txt.
setlocal
set "JAVA=java"
if exist "%JAVA_HOME%\bin\java.exe" set "JAVA=%JAVA_HOME%\bin\java.exe"
for /f "usebackq delims=" %%p in ("%~dp0target\classpath.txt") do set "LIBS=%%p"
"%JAVA%" -cp "%~dp0target\classes;%LIBS%" inferno.TestSim %*

Feature: Missing file

  Scenario: A step reads a file that is not there
    When I read the file "missing.txt"
